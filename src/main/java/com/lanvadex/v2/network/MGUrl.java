/*
 * Holds the fixed hosts, ports, certificate flags and URL fragments for the XMPP, REST and Box
 * connections. MGRestCallManager joins the deprecated path and query pieces, e.g. CONVERSATION +
 * channel + USER + "?" + TOKEN + token.
 */
package com.lanvadex.v2.network;

/**
 * Purpose: Constants for Network related activities
 */
public class MGUrl {

    // Strings
    public static final String XMPP_HOST = "xmpp.vendor.example";
    public static final String XMPP_JABBER_DOMAIN = "pubsub2.vendor.example";

    // Ports
    public static final int XMPP_PORT = Integer.parseInt("5222");
    public static final int HTTP_PORT = Integer.parseInt("80");
    public static final int HTTPS_PORT = Integer.parseInt("443");
    public static final String REST_HOST = "https://api.vendor.example";

    // REST
    @Deprecated
    public static final String REGISTER = "/v2/auth/register/";
    @Deprecated
    public static final String USER = "/user/";
    @Deprecated
    public static final String CONVERSATION = "/v2/conversation/";
    @Deprecated
    public static final String PARAM_START = "?";
    /**
     * Joins a second query parameter after the first, as in ?token=<t>&jid=<j>.
     */
    @Deprecated
    public static final String PARAM_MULTIPLE = "&";
    @Deprecated
    public static final String TOKEN = "token=";
    @Deprecated
    public static final String JID = "jid=";

    // Check certificates
    public static final boolean VERIFY_CERTS = true;

    // Allow self-signed certificates
    public static final boolean ALLOW_SELF_SIGNED = false;

    // Box
    public static final String BOX_ROOT = "https://www.box.com/api/oauth2";

    @Deprecated
    public static final String BOX_AUTH_TOKEN = "/authorize";
    public static final String INSTITUTION_NEW = "http://www.vendor.example/m/new_institution";
}
