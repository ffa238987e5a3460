/*
 * Holds and fills the views of a text message the current user sent. initViewElements looks the
 * fields up by ID. populateData sets the bubble and read receipt, a sending, failed or timestamp
 * line, and the message text. It follows the same 40 s unsent rule and shared longToTimeMap cache
 * as the image row.
 */
package com.lanvadex.v2.view.conversation;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.lanvadex.v2.R;
import com.lanvadex.v2.object.MGMessage;
import com.lanvadex.v2.object.MGUser;
import com.lanvadex.v2.util.MGDateUtils;

import org.jetbrains.annotations.NotNull;

class MyTextMessageHolder extends BaseMessageHolder {
    TextView contentField, dateField, readReceipt;
    RelativeLayout bubble;
    ImageView unsent;

    MyTextMessageHolder(@NotNull MGConversationFragment mgConversationFragment, String messageId, View view) {
        super(mgConversationFragment, messageId, view);
        // MessagesAdapter reuses a row only when this type matches.
        messageType = MessageType.MY_TEXT;
    }

    @Override
    protected void initViewElements(@NotNull View parentView) {
        bubble = (RelativeLayout) parentView.findViewById(R.id.bubble);
        contentField = (TextView) parentView.findViewById(R.id.content);
        dateField = (TextView) parentView.findViewById(R.id.date);
        readReceipt = (TextView) parentView.findViewById(R.id.read_receipt);

        unsent = (ImageView) parentView.findViewById(R.id.unsent);
    }

    @Override
    protected void populateData(@NotNull MGMessage message, MGUser sender) {
        long lastUpdated = message.getLastUpdated();
        setChatBubbleBackground(message.getImportance(), readReceipt, bubble);
        setReadReceiptCount(readReceipt);

        String sid = message.getSid();
        // Unsent for under 40000 ms shows sending with the icon hidden; older shows failed with
        // the icon visible. Example: lastUpdated 45 s ago gives failed.
        if (Strings.isNullOrEmpty(sid)) { //message hasn't been sent yet. either sending or error
            if( (System.currentTimeMillis() - lastUpdated) < 40000) {
                dateField.setText(conversationFragment.getResources().getString(R.string.sending));
                unsent.setVisibility(View.GONE);
            } else {
                dateField.setText(conversationFragment.getResources().getString(R.string.message_failed));
                unsent.setVisibility(View.VISIBLE);
            }
        } else {
            unsent.setVisibility(View.GONE);
            String time;
            // Cache shared across holders through the fragment, keyed by the raw timestamp.
            if(conversationFragment.longToTimeMap.containsKey(lastUpdated)) {
                time = conversationFragment.longToTimeMap.get(lastUpdated);
            } else {
                time = MGDateUtils.makeDetailed(lastUpdated);
                conversationFragment.longToTimeMap.put(lastUpdated, time);
            }
            dateField.setText(time);
        }
        // Set on every bind, so a reused row never keeps the previous message's text.
        contentField.setText(message.getContent());
    }
}
