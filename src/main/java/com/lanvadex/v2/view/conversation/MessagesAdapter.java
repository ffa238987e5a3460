/*
 * Supplies a list view with one row per message ID. Each ID is looked up through MGDataManager,
 * and the row kind is chosen from the message subtype and from whether the sender JID equals the
 * fragment's myJid. When getView finds nothing it can show, it returns a bare RelativeLayout.
 * Otherwise constructView either reuses a recycled row whose tagged holder has the same
 * MessageType, or inflates the matching layout and builds a new holder, and then has the holder
 * fill the row. The ID list is stored as given, so later changes to it show up in getCount and
 * getItem.
 */
package com.lanvadex.v2.view.conversation;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.lanvadex.v2.MGDataManager;
import com.lanvadex.v2.R;
import com.lanvadex.v2.object.MGMessage;
import com.lanvadex.v2.object.MGUser;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class MessagesAdapter extends BaseAdapter {
    private MGConversationFragment mgConversationFragment;

    /**
     * Message IDs in display order; may be null, which makes the adapter report zero rows.
     */
    private List<String> messageIds;

    public MessagesAdapter(@NotNull MGConversationFragment mgConversationFragment, List<String> messageIds) {
        this.mgConversationFragment = mgConversationFragment;
        this.messageIds = messageIds;
    }

    /**
     * Absent for a null list or a position at or past the end; a null list entry also becomes
     * absent through fromNullable. Negative positions are not guarded.
     */
    private Optional<String> getMessageId(int position) {
        return (messageIds != null && position < messageIds.size()) ? Optional.fromNullable(messageIds.get(position)) : Optional.<String>absent();
    }

    @Override
    public View getView(int position, @Nullable View convertView, ViewGroup parent) {
        Optional<String> messageIdOptional = getMessageId(position);
        View view;
        // Three fallbacks (no ID, empty ID, ID with no stored message) each return an untagged
        // empty RelativeLayout, so if it later comes back as convertView the tag check finds no
        // holder and the view is not reused.
        if (!messageIdOptional.isPresent()) {
            view = new RelativeLayout(mgConversationFragment.getActivity());
        } else {
            String messageId = messageIdOptional.get();
            if (Strings.isNullOrEmpty(messageId)) {
                view = new RelativeLayout(mgConversationFragment.getActivity());
            } else {
                MGMessage message = MGDataManager.getMessage(messageId);
                if(message == null) {
                    view = new RelativeLayout(mgConversationFragment.getActivity());
                } else {
                    String subType  = message.getSubtype();
                    String jid      = message.getUserId();
                    MGUser user     = MGDataManager.getUser(jid);
                    // A null jid never equals myJid, so such a message is treated as someone
                    // else's.
                    boolean isMyMessage = mgConversationFragment.myJid.equals(jid);

                    // INFO is checked first and wins for either sender; then pic and pic_queued
                    // map to an image kind and text to a text kind. Example: subtype
                    // "mg_msg_pic_queued" from myJid gives MY_IMAGE; any other subtype leaves
                    // null.
                    MessageType currentMessageType = null;
                    if ("mg_msg_info".equals(subType)) {
                        currentMessageType = MessageType.INFO;
                    } else if (isMyMessage) {
                        if ("mg_msg_pic".equals(subType) || "mg_msg_pic_queued".equals(subType)) {
                            currentMessageType = MessageType.MY_IMAGE;
                        } else if ("mg_msg_text".equals(subType)) {
                            currentMessageType = MessageType.MY_TEXT;
                        }
                    } else { //other person's message
                        if ("mg_msg_pic".equals(subType) || "mg_msg_pic_queued".equals(subType)) {
                            currentMessageType = MessageType.OTHERS_IMAGE;
                        } else if ("mg_msg_text".equals(subType)) {
                            currentMessageType = MessageType.OTHERS_TEXT;
                        }
                    }

                    if (currentMessageType == null) {
                        //we don't know the message_type for this message. Just another check
                        view = new RelativeLayout(mgConversationFragment.getActivity());
                    } else {    //all ok, we've got something we can handle now
                        // Reuse needs an exact type match. For example, a recycled MY_TEXT row
                        // offered for an OTHERS_TEXT message is dropped and a new view inflated,
                        // because the holders bind different fields.
                        boolean canReuseConvertView = false;
                        if (convertView != null) {
                            // Every tagged row this adapter produces carries a BaseMessageHolder,
                            // so the cast holds for its own views.
                            BaseMessageHolder holder = (BaseMessageHolder) convertView.getTag();
                            if (holder != null && holder.messageType == currentMessageType) {
                                canReuseConvertView = true;
                            }
                        }
                        view = constructView(convertView, canReuseConvertView, message, user, currentMessageType);
                    }
                }
            }
        }
        return view;
    }

    /**
     * On reuse, keeps the view and holder and only retargets holder.messageId. Otherwise it
     * inflates a fresh layout, builds the holder, then sets the click listener and tag. Both paths
     * end in populateData, so each holder must overwrite every field it shows or stale data from
     * the previous message stays visible.
     */
    private View constructView(View convertView, boolean canReuseConvertView, @NotNull MGMessage message, MGUser sender, @NotNull MessageType currentMessageType) {
        LayoutInflater inflater = LayoutInflater.from(mgConversationFragment.getActivity());
        String messageId = message.getCid();
        BaseMessageHolder holder = null;
        if (canReuseConvertView) {
            holder = (BaseMessageHolder) convertView.getTag();
            // Retargets the holder so code using messageId, such as the disk load for queued
            // images, refers to the new message.
            holder.messageId = message.getCid();
        } else {
            switch (currentMessageType) {
                case INFO:
                    convertView = inflater.inflate(R.layout.mg_message_info,   null);
                    holder = new InfoMessageHolder(mgConversationFragment, messageId, convertView);
                    break;
                case MY_IMAGE:
                    convertView = inflater.inflate(R.layout.mg_message_my_image,   null);
                    holder = new MyImageMessageHolder(mgConversationFragment, messageId, convertView);
                    break;
                case MY_TEXT:
                    convertView = inflater.inflate(R.layout.mg_message_my_text,   null);
                    holder = new MyTextMessageHolder(mgConversationFragment, messageId, convertView);
                    break;
                case OTHERS_IMAGE:
                    convertView = inflater.inflate(R.layout.mg_message_others_image,   null);
                    holder = new OthersImageMessageHolder(mgConversationFragment, messageId, convertView);
                    break;
                case OTHERS_TEXT:
                    convertView = inflater.inflate(R.layout.mg_message_others_text,   null);
                    holder = new OthersTextMessageHolder(mgConversationFragment, messageId, convertView);
                    break;
            }
            // Listener and tag are set only on fresh views; a reused view already carries both.
            convertView.setOnClickListener(mgConversationFragment.messageClickListener);
            convertView.setTag(holder);
        }
        holder.populateData(message, sender);
        return convertView;
    }

    @Override
    public int getCount() {
        // Null list counts as zero rows, matching getMessageId's absent result.
        return messageIds == null ? 0 : messageIds.size();
    }

    @Override
    @Nullable
    public String getItem(int position) {
        // Out-of-range positions give null instead of an exception.
        return (messageIds != null && messageIds.size() > position) ? messageIds.get(position) : null;
    }

    @Override
    public long getItemId(int position) throws IndexOutOfBoundsException {
        // The row position doubles as the item ID, so IDs shift whenever the list changes.
        return position;
    }
}
