/*
 * Holds one conversation summary as plain public fields: participants, channel, name, unread
 * count, last message and request flag.
 */
package com.lanvadex.v2.object;

import java.util.List;

public class Conversation {
    public List<String> participants;
    public String channel;
    public String thumbnailUrl;
    public String name;
    public int unread;
    public String lastMessage;
    public String lastModified;
    public boolean requested;
    public String uri;
}
