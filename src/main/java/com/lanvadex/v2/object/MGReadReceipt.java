/*
 * Stores one read receipt row through ORMLite, keyed by its server sid and linked to the MGMessage
 * it marks as read. It is built from an incoming XMPP Message packet whose extensions supply the
 * reader's jid, the read message's sid and the time. messageSid has no DatabaseField annotation,
 * so it lives only on objects built from a packet and is null after loading from the database.
 * compareTo returns 0 for every pair.
 */
package com.lanvadex.v2.object;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.lanvadex.v2.network.MGPacketExtension;
import com.lanvadex.v2.util.MGDateUtils;
import com.lanvadex.v2.xmpp.smack.packet.Message;
import com.lanvadex.v2.xmpp.smack.packet.PacketExtension;

import org.jetbrains.annotations.NotNull;

@DatabaseTable
public class MGReadReceipt implements Comparable<MGReadReceipt> {
    @DatabaseField(generatedId = false, id = true)
    private String id; // Also called sid

    @DatabaseField
    private String jid;

    @DatabaseField
    private long date;

    /**
     * ORMLite stores only the referenced message's id in this column.
     */
    @DatabaseField(foreign = true)
    private MGMessage message;

    private String messageSid; // This is just the (sid) message id of the message this ping is notifying you of being read.




    public MGReadReceipt() {}

    public MGReadReceipt(@NotNull final Message packet) {
        // The packet's sid becomes the primary key.
        this.id = packet.getSid();
        for(PacketExtension pe : packet.getExtensions()) {
            // Each extension is cast to MGPacketExtension; element names other than the three
            // listed are skipped.
            final MGPacketExtension mgpe = (MGPacketExtension)pe;
            switch (mgpe.getElementName()) {
                case "jid":
                    jid = mgpe.getValue();
                    break;
                case "message_id":
                    // Takes the sid attribute of the message_id element, not its text value.
                    messageSid = mgpe.getAttribute("sid");
                    break;
                case "time":
                    // MGDateUtils turns the packet's time text into the long kept in date.
                    date = MGDateUtils.erlangStringToMillis(mgpe.getValue());
                    break;
            }
        }
    }

    public String getMessageSid() {
        return messageSid;
    }



    public String getId() {
        return id;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public MGMessage getMessage() {
        return message;
    }

    public void setJid(final String jid) {
        this.jid = jid;
    }

    public String getJid() {
        return jid;
    }

    public void setDate(final long date) {
        this.date = date;
    }

    public long getDate() {
        return date;
    }

    public void setMessage(final MGMessage message) {
        this.message = message;
    }

    // Cannot be ordered
    @Override
    public int compareTo(final MGReadReceipt other) {
        return 0;
    }
}
