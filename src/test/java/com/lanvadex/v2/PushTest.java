/*
 * Checks push handling under Robolectric: the device token reaching the server, and an incoming
 * push becoming a notification. Setup gives the device an ANDROID_ID and signs in. runPushService
 * takes the GCMIntentService start request the app queued and runs it by hand, since Robolectric
 * only records started services. Token delivery is counted from the server's log file, so the test
 * compares counts instead of reading app state.
 */
package com.lanvadex.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Push: the device's token reaches the server once; a push message becomes a notification. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<MGXmppService> service;

    @Before
    public void signIn() throws Exception {
        // A device has an ANDROID_ID; Robolectric's has none until set.
        android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "5a1e0c3d9f7b2a61");
        Fixtures.signInOnServer("carol@hosp.example", "carol-pass");
    }

    @After
    public void stop() throws InterruptedException {
        // Only the token test starts the XMPP service, so the field may be null here.
        if (service != null) XmppTest.stopService(service);
    }

    /** Runs the push service the receiver asked for, as the system would. */
    private void runPushService() throws Exception {
        final Intent[] found = new Intent[1];
        Wait.until("the push service started", () -> {
            // Drains the recorded started-service queue until the GCMIntentService intent turns
            // up. Intents for other services are taken off the queue and dropped, and each poll
            // continues where the last one stopped.
            for (Intent next = shadowOf(app).getNextStartedService(); next != null && found[0] == null; next = shadowOf(app).getNextStartedService()) {
                if (next.getComponent().getClassName().equals(GCMIntentService.class.getName())) found[0] = next;
            }
            return found[0] != null;
        });
        // The service is created and then given the found intent with flags 0 and startId 1, as
        // the system would.
        ServiceController<GCMIntentService> push = Robolectric.buildService(GCMIntentService.class, found[0]).create();
        push.get().onStartCommand(found[0], 0, 1);
    }

    private static long tokenUpdates(String token) throws Exception {
        // Counts log lines recording this account's device token that end with the given token;
        // exactly 1 means one update.
        return Files.readAllLines(Paths.get("stubs/server/server.log"), StandardCharsets.UTF_8).stream()
                .filter(line -> line.startsWith("[server] device token of carol@chatservice.example") && line.endsWith(token)).count();
    }

    @Test
    public void theServerGetsTheDeviceTokenOnceAndNotAgainWhileUnchanged() throws Exception {
        service = XmppTest.startService();
        runPushService();
        com.lanvadex.v2.preferences.PreferencesAccess preferences = new com.lanvadex.v2.preferences.SharedPreferencesAccess();
        Wait.until("the token accepted", () -> preferences.getPushToken().isPresent());
        String token = preferences.getPushToken().get();
        // Waits on the server's log, not only the stored token, because the token can be stored
        // before the update is logged.
        Wait.until("the server's record", () -> tokenUpdates(token) == 1);

        Thread.sleep(11000); // the service's next pass finds the same token
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Read again after the wait and a looper idle; a second update with the same token would
        // make the count 2.
        assertEquals(1, tokenUpdates(token));
    }

    @Test
    public void aPushMessageShowsANotificationThatOpensItsConversation() throws Exception {
        // A broadcast with the GCM receive action, limited to the app's package and carrying the
        // channel and message extras.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
        push.setPackage(app.getPackageName());
        push.putExtra("channel", "CH-push");
        push.putExtra("message", "Bob: are you coming?");
        app.sendBroadcast(push);
        // Idling delivers the broadcast to the receiver, which should queue the push service that
        // runPushService then runs.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        runPushService();

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Wait.until("the notification", () -> shadowOf(manager).getAllNotifications().size() == 1);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Bob: are you coming?", shadowOf(notification).getContentText().toString());
        // The saved intent of the notification's PendingIntent is what a tap would open: the
        // conversation for the pushed channel.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertNotNull(opens);
        assertEquals(MGConversationActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("CH-push", opens.getStringExtra("channel"));
    }
}
