/*
 * Renders an info message as one text line: the sender's display name in bold, a space, then the
 * message content. A null sender shows as "(Unknown User)".
 */
package com.lanvadex.v2.view.conversation;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import com.lanvadex.v2.R;
import com.lanvadex.v2.object.MGMessage;
import com.lanvadex.v2.object.MGUser;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class InfoMessageHolder extends BaseMessageHolder {

    TextView contentField;

    InfoMessageHolder(MGConversationFragment conversationFragment, String messageId, View view) {
        super(conversationFragment, messageId, view);
        // This is assigned after super() because the base constructor only calls initViewElements
        // and leaves the type unset.
        messageType = MessageType.INFO;
    }

    @Override
    protected void initViewElements(@NotNull View view) {
        contentField = (TextView) view.findViewById(R.id.content);
    }

    @Override
    protected void populateData(@NotNull MGMessage message, @Nullable MGUser sender) {
        String content = message.getContent();
        String userId	= sender == null ? "(Unknown User)" : sender.displayName();

        StringBuilder text = new StringBuilder(userId);
        text.append(" ");
        // index marks the end of the name plus its space; for a null sender, "(Unknown User) "
        // gives bold over 0 to 15, and the content after it stays plain.
        int index = text.length();
        text.append(content);

        Spannable wordToSpan = new SpannableString(text);
        wordToSpan.setSpan(new StyleSpan(Typeface.BOLD), 0, index, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        contentField.setText(wordToSpan);
    }
}
