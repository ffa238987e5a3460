/*
 * Holds and fills the views of a row showing an image the current user sent. initViewElements
 * binds the fields through ButterKnife and routes image taps to the fragment's imageClickListener.
 * populateData sets the bubble background and read receipt, then a status or timestamp line. It
 * then loads the thumbnail, either from the message content or, for a queued image, from disk by
 * messageId. Formatted times are cached in the fragment's longToTimeMap keyed by lastUpdated, a
 * map the other holders share.
 */
package com.lanvadex.v2.view.conversation;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.google.common.base.Strings;
import com.lanvadex.v2.R;
import com.lanvadex.v2.object.MGMessage;
import com.lanvadex.v2.object.MGUser;
import com.lanvadex.v2.util.MGDateUtils;
import com.lanvadex.v2.util.MGImageManager;

import org.jetbrains.annotations.NotNull;

class MyImageMessageHolder extends BaseMessageHolder {
    @InjectView(R.id.image_view)       ImageView imageView;
    @InjectView(R.id.unsent)           ImageView unsent;
    @InjectView(R.id.bubble)           RelativeLayout bubble;
    @InjectView(R.id.date)             TextView dateField;
    @InjectView(R.id.read_receipt)     TextView readReceipt;

    MyImageMessageHolder(@NotNull MGConversationFragment mgConversationFragment, String messageId, View view) {
        super(mgConversationFragment, messageId, view);
        // MessagesAdapter compares this value against the needed type before reusing a row.
        messageType = MessageType.MY_IMAGE;
    }

    @Override
    protected void initViewElements(@NotNull View view) {
        ButterKnife.inject(this, view);
        imageView.setOnClickListener(conversationFragment.imageClickListener);
    }

    @Override
    protected void populateData(@NotNull MGMessage message, MGUser sender) {
        long lastUpdated    = message.getLastUpdated();
        setChatBubbleBackground(message.getImportance(), readReceipt, bubble);
        setReadReceiptCount(readReceipt);

        String sid = message.getSid();
        // No sid means no server ID yet. Within 40000 ms of lastUpdated the row shows "sending";
        // after that it shows failed plus the unsent icon. Example: 30 s old gives sending, 50 s
        // old gives failed. The label only changes when the row is bound again.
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
            // Messages with equal lastUpdated share one cached string; the map gains one entry per
            // distinct timestamp.
            if(conversationFragment.longToTimeMap.containsKey(lastUpdated)) {
                time = conversationFragment.longToTimeMap.get(lastUpdated);
            } else {
                time = MGDateUtils.makeDetailed(lastUpdated);
                conversationFragment.longToTimeMap.put(lastUpdated, time);
            }
            dateField.setText(time);
        }

        String subType = message.getSubtype();
        // The adapter sends only these two subtypes to this holder. A sent picture loads from its
        // content, while a queued one loads from disk by messageId, which the adapter keeps
        // current on reuse.
        if("mg_msg_pic".equals(subType)) {
            MGImageManager.loadBitmap(message.getContent(), imageView, MGImageManager.TYPE.THUMB);
        } else if ("mg_msg_pic_queued".equals(subType)) {
            MGImageManager.loadBitmapFromDisk(messageId, imageView, MGImageManager.TYPE.THUMB);
        }
    }
}
