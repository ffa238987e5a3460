// Stand-in for the modified Smack 3.x XMPP client library that the app was built against (not
// served by any registry): a small XMPP client with only the members the app calls.
package com.lanvadex.v2.xmpp.smack.packet;

public abstract class IQ extends Packet {
    public static class Type {
        public static final Type GET = new Type("get");
        public static final Type SET = new Type("set");
        public static final Type RESULT = new Type("result");
        public static final Type ERROR = new Type("error");

        private final String value;

        private Type(String value) {
            this.value = value;
        }

        public static Type fromString(String type) {
            for (Type t : new Type[]{GET, SET, RESULT, ERROR}) {
                if (t.value.equals(type)) return t;
            }
            return null;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    private Type type = Type.GET;

    public void setType(Type type) {
        this.type = type;
    }

    public abstract String getChildElementXML();

    @Override
    public String toXML() {
        StringBuilder sb = new StringBuilder("<iq");
        attribute(sb, "id", getPacketID());
        attribute(sb, "to", getTo());
        attribute(sb, "type", type.toString());
        sb.append('>');
        String child = getChildElementXML();
        if (child != null) sb.append(child);
        return sb.append(extensionsXML()).append("</iq>").toString();
    }
}
