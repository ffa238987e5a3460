/*
 * Builds the chat list rows, one per channel id, from the conversation that MGDataManager returns
 * for that id. getView reuses a recycled row through its ChatrowHolder tag, then fills in the
 * time, subtitle, name, background and thumbnail. For the subtitle and name it first checks the
 * fragment's channelToLastMessageMap and channelToNameMap, and fills them when they have no entry.
 * Unsent and unread markers come from the fragment's channelToUnsentMap and channelToUnreadMap.
 * When a channel has no unsent entry yet, an UnreadImportantAndUnsentMessagesTask is submitted
 * with the fragment, the conversation and the row view.
 */
package com.lanvadex.v2.view.adapter;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.lanvadex.v2.MGDataManager;
import com.lanvadex.v2.MGLanvadex;
import com.lanvadex.v2.R;
import com.lanvadex.v2.object.MGConversation;
import com.lanvadex.v2.task.view.UnreadImportantAndUnsentMessagesTask;
import com.lanvadex.v2.util.MGDateUtils;
import com.lanvadex.v2.util.MGImageManager;
import com.lanvadex.v2.view.MGChatlistFragment;
import com.lanvadex.v2.view.holder.ChatrowHolder;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class ChatlistAdapter extends BaseAdapter {
    
    private MGChatlistFragment mgChatlistFragment;
    
    /**
     * May be null; getCount then reports 0 and getItem returns null.
     */
    private List<String> channels;
    
    public ChatlistAdapter(MGChatlistFragment mgChatlistFragment,
                           List<String> channels) {
        // getView reads the fragment's activity and its maps on every bind, so a null fragment is
        // rejected here rather than at the first row.
        Preconditions.checkNotNull(mgChatlistFragment);
        this.mgChatlistFragment = mgChatlistFragment;
        this.channels = channels;
    }
    
    @Override
    public int getCount() {
        return channels == null ? 0 : channels.size();
    }

    @Override
    public @Nullable String getItem(int position) throws IndexOutOfBoundsException {
        // A position at or past the end yields null instead of an exception, and getView then
        // leaves the row's previous content in place.
        return channels != null && channels.size() > position ? channels.get(position) : null; 
    }

    @Override
    public long getItemId(int position) throws IndexOutOfBoundsException {
        // The id is the position, so a channel's id changes whenever the list shifts.
        return position; 
    }

    @Override
    public @Nullable View getView(int position, @Nullable View convertView, ViewGroup parent) {
        ChatrowHolder holder;
        // A new row is inflated once and its child views are cached in a ChatrowHolder tag, so
        // recycled rows skip the findViewById lookups.
        if (convertView == null) {
            convertView = LayoutInflater.from(mgChatlistFragment.getActivity()).inflate(R.layout.mg_chatlist_row, null);
            holder = new ChatrowHolder();
            holder.nameField = (TextView) convertView.findViewById(R.id.name);
            holder.nameField.setCompoundDrawablePadding(10);
            holder.thumb = (ImageView) convertView.findViewById(R.id.thumb);
            holder.subtitleField = (TextView) convertView.findViewById(R.id.subtitle);
            holder.timeField = (TextView) convertView.findViewById(R.id.time);
            convertView.setTag(holder);
        }
        else {
            holder = (ChatrowHolder) convertView.getTag();
        }
        
        String chatId = getItem(position);
        // A null or empty id, or a conversation that is not found, leaves the recycled row showing
        // whatever it last displayed.
        if (!Strings.isNullOrEmpty(chatId)) {
            holder.chatId = chatId;
            MGConversation chat = MGDataManager.getConversation(chatId);
            if (chat != null) {
                String time = MGDateUtils.makeDetailed(chat.getLastUpdated());
                // When makeDetailed returns null, the time text from the row's previous binding
                // stays.
                if (time != null) {
                    holder.timeField.setText(time);
                }
                
                // A cached message wins over the conversation's own, so changing the fragment's
                // map changes the subtitle without touching the conversation.
                if (mgChatlistFragment.channelToLastMessageMap.containsKey(chatId)) {
                    holder.subtitleField.setText(mgChatlistFragment.channelToLastMessageMap.get(chatId));
                }
                else {
                    String lastMessage = chat.getLastMessage();
                    // A null message is not cached, so the next bind asks the conversation again,
                    // while setText(null) still clears the recycled subtitle.
                    if (lastMessage != null) {
                        mgChatlistFragment.channelToLastMessageMap.put(chatId,lastMessage);
                    }
                    holder.subtitleField.setText(lastMessage);
                }
                
                if (mgChatlistFragment.channelToNameMap.containsKey(chatId)) {
                    holder.nameField.setText(mgChatlistFragment.channelToNameMap.get(chatId));
                }
                else {
                    String name = chat.getName();
                    // The name is cached even when it is null; later binds then hit containsKey
                    // and show that null.
                    mgChatlistFragment.channelToNameMap.put(chatId, name);
                    holder.nameField.setText(name);
                }

                // This sets the base background from the conversation, and the unread map below
                // can only switch it to unread, never back.
                if (chat.isUnread()) {
                    convertView.setBackgroundResource(R.drawable.selectable_background_unread);
                }
                else {
                    convertView.setBackgroundResource(R.drawable.selectable_background);
                }

                MGImageManager.loadBitmap(chat.getThumbUrl(), holder.thumb, MGImageManager.TYPE.MINI);
                // setCompoundDrawables draws with the drawable's existing bounds, so
                // getUnsentDrawable has to return one whose bounds are already set.
                if (mgChatlistFragment.channelToUnsentMap.containsKey(chatId)) {
                    if (mgChatlistFragment.channelToUnsentMap.get(chatId)) {
                        Drawable unsentDrawable = mgChatlistFragment.getUnsentDrawable();
                        holder.nameField.setCompoundDrawables(unsentDrawable, null, null, null);
                    }
                    else {
                        holder.nameField.setCompoundDrawables(null, null, null, null);
                    }
                    // The unboxed Boolean needs an unread entry for every channel that has an
                    // unsent entry.
                    if (mgChatlistFragment.channelToUnreadMap.get(chatId)) {
                        convertView.setBackgroundResource(R.drawable.selectable_background_unread);
                    }
                }
                else {
                    // With no cached state, the recycled row's unsent icon is cleared, and the
                    // task is handed this row view together with the fragment and the
                    // conversation.
                    holder.nameField.setCompoundDrawables(null, null, null, null);
                    MGLanvadex.submitMultiThreadedTask(new UnreadImportantAndUnsentMessagesTask(mgChatlistFragment, chat, convertView));
                }

            }
        }
        return convertView;
    }
}
