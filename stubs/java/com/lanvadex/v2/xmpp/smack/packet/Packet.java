// Stand-in for the modified Smack 3.x XMPP client library that the app was built against (not
// served by any registry): a small XMPP client with only the members the app calls.
package com.lanvadex.v2.xmpp.smack.packet;

import com.lanvadex.v2.xmpp.smack.util.StringUtils;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public abstract class Packet {
    private static final AtomicLong ids = new AtomicLong();

    private String packetID = "lx" + ids.incrementAndGet();
    private String to;
    private String from;
    private final Collection<PacketExtension> extensions = new CopyOnWriteArrayList<PacketExtension>();

    public String getPacketID() {
        return packetID;
    }

    public void setPacketID(String packetID) {
        this.packetID = packetID;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    /** Errors are not parsed by this client. */
    public Object getError() {
        return null;
    }

    public Collection<PacketExtension> getExtensions() {
        return extensions;
    }

    public void addExtension(PacketExtension extension) {
        extensions.add(extension);
    }

    public abstract String toXML();

    protected static void attribute(StringBuilder sb, String name, String value) {
        if (value != null) sb.append(' ').append(name).append("=\"").append(StringUtils.escapeForXML(value)).append('"');
    }

    protected String extensionsXML() {
        StringBuilder sb = new StringBuilder();
        for (PacketExtension extension : extensions) sb.append(extension.toXML());
        return sb.toString();
    }
}
