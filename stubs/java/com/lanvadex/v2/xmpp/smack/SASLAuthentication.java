// Stand-in for the modified Smack 3.x XMPP client library that the app was built against (not
// served by any registry): a small XMPP client with only the members the app calls.
package com.lanvadex.v2.xmpp.smack;

import java.util.ArrayList;
import java.util.List;

/** Keeps the preferred SASL mechanisms; PLAIN is the one this client speaks. */
public class SASLAuthentication {
    private static final List<String> preferred = new ArrayList<String>();

    public static synchronized void supportSASLMechanism(String name, int index) {
        preferred.remove(name);
        preferred.add(Math.min(index, preferred.size()), name);
    }

    static synchronized boolean isSupported(String name) {
        return preferred.contains(name);
    }
}
