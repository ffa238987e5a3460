// Stand-in for the modified Smack 3.x XMPP client library that the app was built against (not
// served by any registry): a small XMPP client with only the members the app calls.
package com.lanvadex.v2.xmpp.smack;

import com.lanvadex.v2.xmpp.smack.packet.Packet;

public interface PacketListener {
    void processPacket(Packet packet);
}
