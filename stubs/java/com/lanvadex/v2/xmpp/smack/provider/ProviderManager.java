// Stand-in for the modified Smack 3.x XMPP client library that the app was built against (not
// served by any registry): a small XMPP client with only the members the app calls.
package com.lanvadex.v2.xmpp.smack.provider;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Extension providers keyed by element name and namespace. */
public class ProviderManager {
    private static final ProviderManager instance = new ProviderManager();
    private final Map<String, Object> extensionProviders = new ConcurrentHashMap<String, Object>();

    public static ProviderManager getInstance() {
        return instance;
    }

    public void addExtensionProvider(String elementName, String namespace, Object provider) {
        extensionProviders.put(elementName + "#" + namespace, provider);
    }

    public Object getExtensionProvider(String elementName, String namespace) {
        return extensionProviders.get(elementName + "#" + namespace);
    }
}
