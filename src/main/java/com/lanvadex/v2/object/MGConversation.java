/*
 * Stores one conversation row through ORMLite, keyed by its channel id, with its messages held as
 * an ORMLite foreign collection. The name and last message pass through MGEncryptionManager:
 * setters store the encrypted form and getters decrypt it. Read state is kept as two times, and a
 * conversation counts as unread when lastUpdated is later than lastRead. Conversations sort by
 * lastUpdated ascending.
 */
package com.lanvadex.v2.object;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.lanvadex.v2.MGEncryptionManager;

import java.util.ArrayList;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;

@DatabaseTable
@SuppressWarnings({"unused", "ConstantConditions"})
public class MGConversation implements Comparable<MGConversation> {
    // Default title given by the no-argument constructor and returned by getName when name is
    // null.
    private static final String NEW_CONVERSATION_TITLE = "Loading...";
    // Public column name for lastUpdated; MGUser also uses it for its own lastUpdated column.
    public static final String LAST_UPDATED = "last_updated";

    @DatabaseField(id = true, generatedId = false)
    private String channel; // Channel ID, primary key

    @SuppressWarnings("FieldCanBeLocal")
    @DatabaseField
    private String lastMessage;

    @SuppressWarnings("FieldCanBeLocal")
    @DatabaseField(columnName = LAST_UPDATED)
    private long lastUpdated;

    @SuppressWarnings("FieldCanBeLocal")
    @DatabaseField
    private String name;

    @DatabaseField
    private int unreadCount;

    @SuppressWarnings("FieldCanBeLocal")
    @DatabaseField
    private String thumbUrl;

    @DatabaseField
    private String created;

    @DatabaseField
    private String userId;

    @DatabaseField(defaultValue = "FALSE")
    private boolean deleted;

    @DatabaseField
    private long lastRead;

    // ORMLite fills this from MGMessage rows whose conversation points to this channel; new
    // objects start with an empty list.
    @ForeignCollectionField
    private Collection<MGMessage> messages = new ArrayList<>();

    public MGConversation() {
        // Goes through setName, so even the default title is stored encrypted.
        this(NEW_CONVERSATION_TITLE);
    }

    public MGConversation(final String title) {
        setName(title);
    }

    public String getName() {
        // A null column returns the plain default title without decrypting; any other value is
        // decrypted.
        return name == null ? NEW_CONVERSATION_TITLE : MGEncryptionManager.decrypt(name);
    }

    public String getCid() {
        return channel;
    }

    @NotNull
    public ArrayList<MGMessage> getMessages() {
        // Copies into a new list so callers can sort or change it without touching the ORMLite
        // collection; a null collection gives an empty list.
        final ArrayList<MGMessage> messages = new ArrayList<>();
        if (this.messages != null) {
            messages.addAll(this.messages);
        }
        return messages;
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    public String getLastMessage() {
        return MGEncryptionManager.decrypt(lastMessage);
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public void setCid(final String cid) {
        this.channel = cid;
    }

    public void setLastUpdated(final long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public void setName(final String name) {
        this.name = MGEncryptionManager.encrypt(name);
    }

    public void setLastMessage(final String lastMessage) {
        this.lastMessage = MGEncryptionManager.encrypt(lastMessage);
    }

    public void setThumbUrl(final String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    public long getLastRead() {
        return lastRead;
    }

    public boolean isUnread() {
        // Example: lastUpdated 2000 and lastRead 1500 is unread; equal values count as read.
        return lastUpdated > lastRead;
    }

    public void setLastRead(final long lastRead) {
        this.lastRead = lastRead;
    }

    @Override
    public int compareTo(@NotNull final MGConversation that) {
        // Subtracts, then keeps only the sign, so the result is -1, 0 or 1; e.g. 100 against 250
        // gives -150, hence -1.
        final long result = this.getLastUpdated() - that.getLastUpdated();
        return result > 0 ? 1 : result < 0 ? -1 : 0;
    }
}
