/*
 * Filters the fragment's searchable conversations by a space-separated query off the main thread.
 * It then replaces the shown channel ids with the matching conversation ids and tells the fragment
 * to redraw.
 */
package com.lanvadex.v2.task;

import android.graphics.Color;

import com.lanvadex.v2.object.MGConversation;
import com.lanvadex.v2.util.MGAsyncTask;
import com.lanvadex.v2.view.MGChatlistFragment;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ConversationSearchTask extends MGAsyncTask<String, Void, List<String>> {
    List<String> channels;
    MGChatlistFragment fragment;
    List<MGConversation> conversations;

    public ConversationSearchTask(List<String> channels, MGChatlistFragment fragment) {
        this.channels = channels;
        this.fragment = fragment;
    }

    @Override
    @NotNull
    protected List<String> doInBackground(String... strings) {
        conversations = fragment.getSearchConversations();
        List<String> subjects = new ArrayList<>();
        // Matching is case-insensitive and any one term suffices; e.g. "bob team" matches a
        // conversation named "Team Alpha". Splitting on single spaces turns doubled spaces into an
        // empty term, which matches every name.
        String[] terms = strings[0].toLowerCase().split(" ");
        for (MGConversation c : conversations) {
            for (String term : terms) {
                if (c.getName().toLowerCase().contains(term)) {
                    subjects.add(c.getCid());
                    // Stops at the first matching term so each conversation is added at most once.
                    break;
                }
            }
        }
        return subjects;
    }

    @Override
    public void onPostExecute(List<String> subjects) {
        if (isCancelled()) return;
        if (channels != null) {
            // No match turns the search box red and keeps the previous channel list.
            if (subjects.size() == 0) {
                fragment.setSearchBoxColor(Color.RED);
                return;
            }
            fragment.setSearchBoxColor(Color.BLACK);
            channels.clear();
            channels.addAll(subjects);
            fragment.notifyChannelsChanged();
        }
    }
}
