package com.lanvadex.v2.task.view;

import android.view.View;

import com.lanvadex.v2.MGDataManager;
import com.lanvadex.v2.MGLanvadex;
import com.lanvadex.v2.object.MGConversation;
import com.lanvadex.v2.object.MGMessage;
import com.lanvadex.v2.object.MGProfile;
import com.lanvadex.v2.object.MGReadReceipt;
import com.lanvadex.v2.view.MGChatlistFragment;

import java.util.List;

/**
 * Works out off the main thread whether a conversation has one of my messages that failed to send,
 * and whether it is unread or holds an important message from someone else that I have not read.
 * The marks are stored in the fragment's maps and the list is redrawn.
 */
public class UnreadImportantAndUnsentMessagesTask implements Runnable {
    private final MGChatlistFragment fragment;
    private final MGConversation chat;
    private final View row;

    public UnreadImportantAndUnsentMessagesTask(MGChatlistFragment fragment, MGConversation chat, View row) {
        this.fragment = fragment;
        this.chat = chat;
        this.row = row;
    }

    @Override
    public void run() {
        MGProfile profile = MGDataManager.getProfile().orNull();
        if (profile == null) return;
        String me = profile.getJid();

        boolean unsent = false;
        boolean unread = chat.isUnread();
        List<MGMessage> messages = MGDataManager.getMessages(MGDataManager.getMessageIds(chat.getCid()));
        for (MGMessage message : messages) {
            if (me.equals(message.getUserId())) {
                unsent |= message.shouldResend();
            } else if (!unread && message.getImportance() > 0 && !readBy(message, me)) {
                unread = true;
            }
        }

        final String cid = chat.getCid();
        final boolean hasUnsent = unsent;
        final boolean isUnread = unread;
        MGLanvadex.submitTaskToMainThread(new Runnable() {
            @Override
            public void run() {
                fragment.channelToUnsentMap.put(cid, hasUnsent);
                fragment.channelToUnreadMap.put(cid, isUnread);
                if (hasUnsent || isUnread) fragment.notifyChannelsChanged();
            }
        });
    }

    private static boolean readBy(MGMessage message, String jid) {
        for (MGReadReceipt receipt : MGDataManager.getReadReceipts(message.getCid())) {
            if (jid.equals(receipt.getJid())) return true;
        }
        return false;
    }
}
