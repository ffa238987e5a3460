/*
 * Handles push messaging. When the push service reports a registration id, the id is sent to the
 * server once and cached. When a message arrives, a notification is built that opens the matching
 * conversation. The static preferences field is shared by the static register method and the
 * service callbacks. The register method compares against the cached token and overwrites it only
 * on a confirmed success. No notification is shown when the app is in the foreground with that
 * same conversation on screen; the unregistration and error callbacks only log.
 */
package com.lanvadex.v2;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.android.gcm.GCMBaseIntentService;
import com.lanvadex.v2.network.MGRestCallManager;
import com.lanvadex.v2.preferences.PreferencesAccess;

import javax.inject.Inject;

import net.minidev.json.JSONObject;

/**
 * Push: sends the device's registration id to the server when it is new, and shows a notification
 * for a push message ("channel", "message") that opens its conversation.
 */
public class GCMIntentService extends GCMBaseIntentService {
    private static final String TAG = "GCMIntentService";

    /**
     * Static so that registerPushTokenWithLanvadexServer, which has no instance, can read and
     * update the cached push token.
     */
    @Inject static PreferencesAccess preferences;

    public GCMIntentService() {
        super("YOUR_GCM_SENDER_ID");
    }

    /** Sends regId to the server unless it is the one already sent, and remembers it on success. */
    public static void registerPushTokenWithLanvadexServer(String regId) {
        // orNull gives null when no token is cached, so equals is false and the id is sent; regId
        // itself must not be null, since equals is called on it.
        if (regId.equals(preferences.getPushToken().orNull())) return;

        JSONObject result = MGRestCallManager.getInstance().updateToken(regId);
        // The id is cached only when the response has a "success" key whose value is true; a null
        // result, a missing key or false keeps the old cache, so the next registration tries
        // again.
        if (result != null && result.containsKey("success") && (boolean) result.get("success")) {
            preferences.setPushToken(regId);
        } else {
            Crashlytics.log(Log.INFO, TAG, "Push token not accepted: " + result);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ((MGLanvadex) getApplication()).inject(this);
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        // Runs on the intent service's worker thread, so the server call in the register method
        // stays off the main thread.
        registerPushTokenWithLanvadexServer(registrationId);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        Crashlytics.log(Log.INFO, TAG, "Unregistered " + registrationId);
    }

    @Override
    protected void onError(Context context, String errorId) {
        Crashlytics.log(Log.INFO, TAG, "Push error: " + errorId);
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        String channel = intent.getStringExtra("channel");
        String message = intent.getStringExtra("message");
        // Null when no conversation screen is open; the check below also needs a non-null channel
        // before it compares.
        MGConversationActivity open = MGLanvadex.getConversationActivity();
        // Nothing to tell when that conversation is on screen.
        if (!MGLanvadex.isAppBackgrounded() && open != null && channel != null && channel.equals(open.getChannel())) {
            return;
        }

        Intent conversation = new Intent(context, MGConversationActivity.class);
        conversation.putExtra("channel", channel);
        // NEW_TASK is required to start an activity from a service context; CLEAR_TOP with
        // SINGLE_TOP lets an open conversation screen receive the intent instead of a second copy
        // being stacked.
        conversation.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The request code here and the notification id below both come from the channel's hash. A
        // second message for the same channel therefore replaces its notification, and
        // FLAG_UPDATE_CURRENT refreshes the extras instead of stacking. Messages with no channel
        // all share slot 0.
        PendingIntent pending = PendingIntent.getActivity(context, channel == null ? 0 : channel.hashCode(), conversation,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        @SuppressWarnings("deprecation")
        Notification notification = new Notification.Builder(context)
                .setSmallIcon(R.drawable.compose)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(message)
                .setContentIntent(pending)
                .setAutoCancel(true)
                .build();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(channel == null ? 0 : channel.hashCode(), notification);
    }
}
