// Stand-in for the modified Smack 3.x XMPP client library that the app was built against (not
// served by any registry): a small XMPP client with only the members the app calls.
package com.lanvadex.v2.xmpp.smack.provider;

import com.lanvadex.v2.xmpp.smack.packet.PacketExtension;

import org.xmlpull.v1.XmlPullParser;

public interface PacketExtensionProvider {
    PacketExtension parseExtension(XmlPullParser parser) throws Exception;
}
