/*
 * Holds and fills the views of an image message from another user. initViewElements looks the
 * fields up by ID and sends image taps to the fragment's imageClickListener. populateData shows
 * the sender name or a placeholder, and a cached timestamp. It then sets the bubble and read
 * receipt, a circular avatar or the default avatar, and a thumbnail loaded from the message
 * content. There is no sending or failed state here; the time is always shown.
 */
package com.lanvadex.v2.view.conversation;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvadex.v2.R;
import com.lanvadex.v2.object.MGMessage;
import com.lanvadex.v2.object.MGUser;
import com.lanvadex.v2.util.MGDateUtils;
import com.lanvadex.v2.util.MGImageManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class OthersImageMessageHolder extends BaseMessageHolder {
    TextView nameField, dateField, readReceipt;
    ImageView imageView, profilePicture;
    RelativeLayout bubble;

    OthersImageMessageHolder(@NotNull MGConversationFragment mgConversationFragment, String messageId, View view) {
        super(mgConversationFragment, messageId, view);
        // Compared by MessagesAdapter before reusing a recycled row.
        messageType = MessageType.OTHERS_IMAGE;
    }

    @Override
    protected void initViewElements(@NotNull View parentView) {
        bubble = (RelativeLayout) parentView.findViewById(R.id.bubble);
        dateField = (TextView) parentView.findViewById(R.id.date);
        imageView = (ImageView) parentView.findViewById(R.id.image_view);
        profilePicture = (ImageView) parentView.findViewById(R.id.left_image);
        nameField = (TextView) parentView.findViewById(R.id.name);
        readReceipt = (TextView) parentView.findViewById(R.id.read_receipt);
        // Registered once per view; reused rows keep the listener.
        imageView.setOnClickListener(conversationFragment.imageClickListener);
    }

    @Override
    protected void populateData(@NotNull MGMessage message, @Nullable MGUser sender) {
        // A sender unknown to MGDataManager arrives as null and gets a fixed label.
        String name = sender == null ? "(Unknown User)" : sender.displayName();
        nameField.setText(name);

        long lastUpdated = message.getLastUpdated();
        String time;
        // Same shared longToTimeMap cache as the other holders, keyed by lastUpdated.
        if(conversationFragment.longToTimeMap.containsKey(lastUpdated)) {
            time = conversationFragment.longToTimeMap.get(lastUpdated);
        } else {
            time = MGDateUtils.makeDetailed(lastUpdated);
            conversationFragment.longToTimeMap.put(lastUpdated, time);
        }
        dateField.setText(time);

        setChatBubbleBackground(message.getImportance(), readReceipt, bubble);
        setReadReceiptCount(readReceipt);

        // Null sender falls back to the bundled default avatar; otherwise the profile URL loads as
        // a circular mini image.
        if (sender == null) {
            profilePicture.setImageResource(R.drawable.default_avatar);
        } else {
            String url = sender.getProfilePicture();
            MGImageManager.loadCircularBitmap(url, profilePicture, MGImageManager.TYPE.MINI);
        }

        String content = message.getContent();
        // The adapter routes both pic and pic_queued subtypes here, and both load from the content
        // value.
        MGImageManager.loadBitmap(content, imageView, MGImageManager.TYPE.THUMB);
    }
}
