/*
 * Stores one chat message row through ORMLite, keyed by a client-side id, with a foreign link to
 * its MGConversation and a collection of MGReadReceipt rows. A message is built either fresh, with
 * a random UUID and the current time, or from an incoming XMPP Message packet whose extensions
 * fill importance, content, subtype, time and sender jid. Content is stored encrypted through
 * MGEncryptionManager and decrypted on read. A message without a server sid counts as unsent, and
 * it becomes due for resending once its lastUpdated is more than 40 seconds old.
 */
package com.lanvadex.v2.object;

import com.google.common.base.Strings;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.lanvadex.v2.MGEncryptionManager;
import com.lanvadex.v2.network.MGPacketExtension;
import com.lanvadex.v2.util.MGDateUtils;
import com.lanvadex.v2.xmpp.smack.packet.Message;
import com.lanvadex.v2.xmpp.smack.packet.PacketExtension;

import java.util.Collection;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;

@DatabaseTable
public class MGMessage implements Comparable<MGMessage> {
    @DatabaseField(id = true, generatedId = false)
    private String message_id; // Client supplied cid

    @DatabaseField
    private String content;

    @DatabaseField
    private int importance;

    @DatabaseField
    private long lastUpdated;

    @DatabaseField
    private String sid; // Server issued Sid, determines if sent to server

    @DatabaseField
    private String subtype;

    @DatabaseField(foreign = true)
    private MGConversation conversation;

    @ForeignCollectionField
    private Collection<MGReadReceipt> readReceipts;

    @DatabaseField
    private String userId;

    public MGMessage() {
        // A random UUID string becomes the client id.
        this(UUID.randomUUID().toString());
    }

    public MGMessage(final String cid) {
        this.message_id = cid;
        // Stamps the current time in epoch milliseconds, which isTimedOut later compares against.
        this.lastUpdated = System.currentTimeMillis();
    }

    /**
     * lastUpdated and importance stay 0 here unless the packet carries time and importance
     * extensions.
     */
    public MGMessage(@NotNull final Message packet) {
        this.message_id = packet.getCid();
        this.sid = packet.getSid();

        for(PacketExtension pe : packet.getExtensions()) {
            // Each extension is cast to MGPacketExtension; any other extension type makes the cast
            // throw ClassCastException.
            final MGPacketExtension mgpe = (MGPacketExtension)pe;

            // Element names not listed are skipped, and a repeated name overwrites the value set
            // earlier.
            switch (mgpe.getElementName()) {
                case "importance":
                    final String importanceStr = mgpe.getValue();
                    if (importanceStr != null) {
                        // A non-numeric value throws NumberFormatException and aborts the
                        // constructor.
                        importance = Integer.parseInt(importanceStr);
                    }
                    break;
                case "payload":
                    // XML entities are unescaped first, then setContent encrypts the plain text.
                    setContent(StringEscapeUtils.unescapeXml(mgpe.getValue()));
                    break;
                case "subtype":
                    subtype = mgpe.getValue();
                    break;
                case "time":
                    // MGDateUtils turns the packet's time text into the long kept in lastUpdated.
                    lastUpdated = MGDateUtils.erlangStringToMillis(mgpe.getValue());
                    break;
                case "jid":
                    userId = mgpe.getValue();
                    break;
            }
        }
    }

    public MGConversation getConversation() {
        return conversation;
    }

    public String getContent() {
        // Decrypts on every call; the column itself holds only the encrypted form.
        return MGEncryptionManager.decrypt(content);
    }

    public String getCid() {
        return message_id;
    }

    public int getImportance() {
        return importance;
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    public String getSid() {
        return sid;
    }

    public String getSubtype() {
        return subtype;
    }

    public void setConversation(MGConversation conversation) {
        this.conversation = conversation;
    }

    public void setContent(final String content) {
        this.content = MGEncryptionManager.encrypt(content);
    }

    public void setCid(final String cid) {
        this.message_id = cid;
    }

    public void setImportance(final int importance) {
        this.importance = importance;
    }

    public void setLastUpdated(final long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public void setSid(final String sid) {
        this.sid = sid;
    }

    public void setSubtype(final String subtype) {
        this.subtype = subtype;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(final String userId) {
        this.userId = userId;
    }


    /**
     * Messages with a sid sort by lastUpdated ascending. A message with no sid sorts after those
     * that have one; two with no sid compare equal.
     */
    @Override
    public int compareTo(@NotNull final MGMessage that) {
        if (this.getSid() != null) {
            if (that.getSid() != null) {
                // Example: lastUpdated 500 against 300 gives 200, so this message sorts after that
                // one.
                final long result = this.getLastUpdated() - that.getLastUpdated();
                return result > 0 ? 1 : result < 0 ? -1 : 0;
            }
            return -1; // that is unsent. Put them on bottom
        }
        else return that.getSid() != null ? 1 : 0; // I am unsent. Put me on bottom.
    }

    public boolean shouldResend() {
        // Example: with no sid and lastUpdated 45 seconds ago this returns true; any message with
        // a sid returns false.
        return isUnsent() && isTimedOut();
    }

    public boolean isTimedOut() {
        // Strictly greater than 40000 ms, so a message exactly 40 seconds old is not yet timed
        // out.
        return (System.currentTimeMillis() - getLastUpdated()) > (TimeUnit.SECONDS.toMillis(40));
    }

    public boolean isUnsent() {
        // An empty sid counts as unsent as well as a null one.
        return Strings.isNullOrEmpty(getSid());
    }
}
