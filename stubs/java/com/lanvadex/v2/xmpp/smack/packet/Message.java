// Stand-in for the modified Smack 3.x XMPP client library that the app was built against (not
// served by any registry): a small XMPP client with only the members the app calls.
// The message type is kept as a raw string, and cid, sid, channel and num_items travel as
// attributes of <message>.
package com.lanvadex.v2.xmpp.smack.packet;

public class Message extends Packet {
    private String typeString;
    private String cid;
    private String sid;
    private String channel;
    private String numItems;

    public Message() {
    }

    public Message(String to) {
        setTo(to);
    }

    public String getTypeString() {
        return typeString;
    }

    public void setTypeString(String typeString) {
        this.typeString = typeString;
    }

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getNumItems() {
        return numItems;
    }

    public void setNumItems(String numItems) {
        this.numItems = numItems;
    }

    @Override
    public String toXML() {
        StringBuilder sb = new StringBuilder("<message");
        attribute(sb, "id", getPacketID());
        attribute(sb, "to", getTo());
        attribute(sb, "from", getFrom());
        attribute(sb, "type", typeString);
        attribute(sb, "cid", cid);
        attribute(sb, "sid", sid);
        attribute(sb, "channel", channel);
        attribute(sb, "num_items", numItems);
        return sb.append('>').append(extensionsXML()).append("</message>").toString();
    }
}
