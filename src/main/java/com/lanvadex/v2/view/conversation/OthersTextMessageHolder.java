/*
 * Holds and fills the views of a text message from another user. populateData shows a cached
 * timestamp, bubble background, read receipt, sender name and avatar. It then hands the text to
 * setContentField. A message with importance above zero counts as important. Its text stays behind
 * a red notice until isTapped reports true, and the binding steps are bracketed by lockUI and
 * releaseUI calls.
 */
package com.lanvadex.v2.view.conversation;

import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvadex.v2.MGLanvadex;
import com.lanvadex.v2.R;
import com.lanvadex.v2.object.MGMessage;
import com.lanvadex.v2.object.MGUser;
import com.lanvadex.v2.util.MGDateUtils;
import com.lanvadex.v2.util.MGImageManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class OthersTextMessageHolder extends BaseMessageHolder {
    TextView nameField, contentField, dateField, readReceipt;
    ImageView profilePicture;
    RelativeLayout bubble;

    OthersTextMessageHolder(MGConversationFragment mgConversationFragment, String messageId, View view) {
        super(mgConversationFragment, messageId, view);
        // MessagesAdapter compares this value when deciding whether to reuse a row.
        messageType = MessageType.OTHERS_TEXT;
    }

    @Override
    protected void initViewElements(@NotNull View view) {
        bubble = (RelativeLayout) view.findViewById(R.id.bubble);
        contentField = (TextView) view.findViewById(R.id.content);
        dateField = (TextView) view.findViewById(R.id.date);
        nameField = (TextView) view.findViewById(R.id.name);
        readReceipt = (TextView) view.findViewById(R.id.read_receipt);
        profilePicture = (ImageView) view.findViewById(R.id.left_image);
    }

    @Override
    protected void populateData(@NotNull MGMessage message, @Nullable MGUser sender) {
        long lastUpdated = message.getLastUpdated();
        String time;
        // Shared longToTimeMap cache keyed by lastUpdated, as in the other holders.
        if(conversationFragment.longToTimeMap.containsKey(lastUpdated)) {
            time = conversationFragment.longToTimeMap.get(lastUpdated);
        } else {
            time = MGDateUtils.makeDetailed(lastUpdated);
            conversationFragment.longToTimeMap.put(lastUpdated, time);
        }
        dateField.setText(time);

        setChatBubbleBackground(message.getImportance(), readReceipt, bubble);

        // Importance 0 or below is normal; for example, importance 1 makes the row important.
        boolean important = message.getImportance() > 0;
        if (important) {
            lockUI();
        }
        setReadReceiptCount(readReceipt);
        // Null sender gets a fixed label; the avatar below also falls back to the default image.
        String name = sender == null ? "(Unknown User)" : sender.displayName();
        nameField.setText(name);

        if (sender == null) {
            profilePicture.setImageResource(R.drawable.default_avatar);
        } else {
            String url = sender.getProfilePicture();
            MGImageManager.loadCircularBitmap(url, profilePicture, MGImageManager.TYPE.MINI);
        }
        if (important) {
            lockUI();
        }
        // Passes the importance flag worked out above, so the notice and the real text use the
        // same test.
        setContentField(message, important);
        if (important) {
            releaseUI();
        }
    }

    /**
     * Colours are fixed ARGB values: white bold text on the red_important_message colour for the
     * notice, black normal text on transparent for the content.
     */
    private void setContentField(MGMessage message, boolean important) {
        // The text stays hidden behind a notice until isTapped reports true. Each branch sets
        // gravity, color, background, typeface and text, so a recycled row never keeps the other
        // branch's style.
        if (important && !isTapped()) {
            contentField.setGravity(Gravity.CENTER);
            contentField.setTextColor(0xFFFFFFFF);
            contentField.setTypeface(null, Typeface.BOLD);
            // Colour resources come from the application context via MGLanvadex rather than from
            // the fragment.
            contentField.setBackgroundColor(MGLanvadex.getContext().getResources().getColor(R.color.red_important_message));
            contentField.setText(R.string.important_tap_message);
        } else {
            contentField.setGravity(Gravity.TOP | Gravity.START);
            contentField.setTextColor(0xFF000000);
            contentField.setBackgroundColor(MGLanvadex.getContext().getResources().getColor(R.color.transparent));
            contentField.setTypeface(null, Typeface.NORMAL);
            contentField.setText(message.getContent());
        }
    }
}
