// Stand-in for the modified Smack 3.x XMPP client library that the app was built against (not
// served by any registry): a small XMPP client with only the members the app calls.
package com.lanvadex.v2.xmpp.smack;

public class XMPPException extends Exception {
    public XMPPException(String message) {
        super(message);
    }

    public XMPPException(String message, Throwable cause) {
        super(message, cause);
    }
}
