/*
 * Routes chat actions to the XMPP service exposed by MGLanvadex.binder, and renews the XMPP
 * connection when a token-expiry event arrives. The static initializer creates the one instance
 * and registers it on the Otto bus from Event.bus(), so resetXmpp receives Event.TokenExpired
 * posts. Each static helper gets the service through getXmppService and does nothing when it is
 * null, so calls made while no service is bound are dropped without error.
 */
package com.lanvadex.v2.network;

import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.lanvadex.v2.Event;
import com.lanvadex.v2.MGLanvadex;
import com.lanvadex.v2.MGXmppService;
import com.squareup.otto.Subscribe;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MGXmppManager
{
    private static final String TAG = "MGXmppManager";

    private static MGXmppManager instance;

    static
    {
        instance = new MGXmppManager();
        // Registration happens only once this class is loaded, so expiry events posted before
        // anything touches MGXmppManager are not delivered here.
        Event.bus().register(instance);
        Crashlytics.log(Log.INFO, TAG, "registering event bus listener");
    }

    @Subscribe
    public void resetXmpp(@NotNull Event.TokenExpired expired)
    {
        Crashlytics.log(Log.INFO, TAG, "Token expired by "
                                      + expired.disconnecter + ". Renewing xmpp");
        MGXmppService service = getXmppService();
        if (service != null)
        {
            service.renewXmpp();
        }
    }

    public static void sendMessage(String channel, String text, String importance, String cid)
    {
        MGXmppService service = getXmppService();
        if (service != null)
        {
            // Every text message goes out with the message type mg_msg_text; cid is passed through
            // unchanged.
            service.sendMessage(channel, text, importance, "mg_msg_text", cid);
        }
    }

    public static void resendMessage(String channel, String id)
    {
        MGXmppService service = getXmppService();
        if (service != null)
        {
            service.resendMessage(channel, id);
        }
    }

    public static void sendReadReceipt(String channel, String id)
    {
        MGXmppService service = getXmppService();
        if (service != null)
        {
            service.sendReadReceipt(channel, id, id);
        }
    }

    public static void requestHistory(String channel, int max)
    {
        MGXmppService service = getXmppService();
        if (service != null)
        {
            service.sendHistoryRequest(channel, max);
        }
    }

    /**
     * Returns null when MGLanvadex.binder is unset or when it returns no service.
     */
    @Nullable
    public static MGXmppService getXmppService()
    {
        MGXmppService service;

        if (MGLanvadex.binder == null)
        {
            service = null;
        }
        else
        {
            service = MGLanvadex.binder.getService();
        }

        return service;
    }

}
