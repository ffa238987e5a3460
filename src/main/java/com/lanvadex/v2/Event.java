package com.lanvadex.v2;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * The events posted on the application's bus. bus() is the same instance that LanvadexModule
 * provides for injection, so posters and subscribers meet whichever way they reach it.
 */
public final class Event {
    private static final Bus BUS = new Bus(ThreadEnforcer.ANY);

    private Event() {
    }

    public static Bus bus() {
        return BUS;
    }

    /** The conversation list changed and should be redrawn. */
    public static class RefreshConversations {
    }

    /** A server call or the XMPP login found the token no longer valid. */
    public static class TokenExpired {
        public final String token;
        public final String disconnecter;

        public TokenExpired(String token, String disconnecter) {
            this.token = token;
            this.disconnecter = disconnecter;
        }
    }

    /** A network task found the device offline. */
    public static class NoNetworkConnection {
    }
}
