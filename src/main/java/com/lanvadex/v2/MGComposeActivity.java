/*
 * Compose-screen logic holding the chosen recipients and the search results that the compose
 * fragment displays. Recipients come from the fragment via select, or from a "jid" extra on the
 * launching or a newer intent, held in pendingJid until onResume. refreshView runs a name search
 * on a background task, cancelling any earlier one, then refills userIds in place and tells the
 * fragment to refresh. compose hands the topic, the message and a "1" or "0" importance flag to
 * ComposeTask.
 */
package com.lanvadex.v2;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.google.common.base.Joiner;
import com.lanvadex.v2.object.MGProfile;
import com.lanvadex.v2.object.MGUser;
import com.lanvadex.v2.task.network.ComposeTask;
import com.lanvadex.v2.util.MGAsyncTask;
import com.lanvadex.v2.view.MGBaseFragment;
import com.lanvadex.v2.view.MGComposeFragment;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Starts a conversation: recipients picked by search (or handed in as the "jid" extra), a topic, a
 * first message and its importance.
 */
public class MGComposeActivity extends MGBaseActivity {
    private static final String TAG = "MGComposeActivity";

    /**
     * The set rejects duplicates, which select relies on, and it keeps the order in which people
     * were picked; it is public and changed directly by select and removeUser.
     */
    @NotNull
    public Set<String> selectedUserIds = new LinkedHashSet<String>();
    /** The search results the fragment's list shows; one list, refilled in place. */
    private final List<String> userIds = new ArrayList<String>();
    /**
     * A recipient from an intent, waiting for onResume; null once applied or when none was given.
     */
    @Nullable
    private String pendingJid;
    /**
     * The most recent search, kept so that a new search can cancel it.
     */
    @Nullable
    private MGAsyncTask<String, Void, List<String>> searchTask;

    @Override
    protected String getLabel() {
        return TAG;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Before any search, the list shows every user.
        userIds.addAll(MGDataManager.getUserIds());
        pendingJid = getIntent().getStringExtra("jid");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent rather than the original one.
        setIntent(intent);
        // onNewIntent runs before onResume, so this recipient is added in the onResume that
        // follows.
        pendingJid = intent.getStringExtra("jid");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The fragment's views exist from onStart on, so a handed-in recipient is added here.
        if (pendingJid != null) {
            select(pendingJid);
            pendingJid = null;
        }
    }

    @Override
    protected void initActionBarView() {
        TextView title = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.center_text);
        title.setText("New Message");
        title.setVisibility(View.VISIBLE);
    }

    @NotNull
    @Override
    protected MGBaseFragment getMainFragment() {
        return getComposeFragment();
    }

    @NotNull
    private MGComposeFragment getComposeFragment() {
        // Returns the fragment already in the container, including one restored after recreation,
        // and creates a new one only when none is there.
        MGComposeFragment fragment = (MGComposeFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (fragment == null) {
            fragment = (MGComposeFragment) Fragment.instantiate(this, MGComposeFragment.class.getName());
        }
        return fragment;
    }

    /**
     * Returns the live list itself; refreshView refills this same object.
     */
    public List<String> getUserIds() {
        return userIds;
    }

    public int getSelectedUserCount() {
        return selectedUserIds.size();
    }

    /** The selected people's names, or my own name when nobody is selected. */
    public String generateSubjectFromParticipants() {
        List<String> names = new ArrayList<String>();
        for (MGUser user : MGDataManager.getUsers(selectedUserIds)) {
            names.add(user.getFirstName() + " " + user.getLastName());
        }
        if (names.isEmpty()) {
            // Assumes a stored profile, since Optional.get throws when it is absent. For example,
            // with Ann Lee and Bo Park picked the subject is "Ann Lee, Bo Park", and with nobody
            // picked it is the user's own name.
            MGProfile profile = MGDataManager.getProfile().get();
            names.add(profile.getFirstName() + " " + profile.getLastName());
        }
        return Joiner.on(", ").join(names);
    }

    public void compose(String topic, String message, boolean importance) {
        // Importance is sent as a string: true becomes "1" and false becomes "0".
        new ComposeTask(this).customExecute(topic, message, importance ? "1" : "0");
    }

    public void select(String jid) {
        // add returns false for a jid already picked, so the fragment never gets a second token
        // for the same person.
        if (selectedUserIds.add(jid)) getComposeFragment().addUser(jid);
    }

    public void removeUser(View tokenButton) {
        // The token button's tag holds the jid it stands for, so removing by tag keeps the set and
        // the tokens in step.
        selectedUserIds.remove((String) tokenButton.getTag());
        getComposeFragment().removeUser(tokenButton);
    }

    /** Searches people by name, leaving out those already picked, and shows the result. */
    public void refreshView(final String term) {
        // Cancelling the previous search, together with the isCancelled check below, stops an
        // older, slower search from overwriting newer results.
        if (searchTask != null) searchTask.cancel(true);
        // Snapshot of the selection taken on the main thread, so the background search is
        // unaffected by picks made while it runs.
        final Set<String> exclude = new LinkedHashSet<String>(selectedUserIds);
        searchTask = new MGAsyncTask<String, Void, List<String>>() {
            @Override
            protected List<String> doInBackground(String... terms) {
                // The term is lowercased with the default locale before searching, and people
                // already picked are excluded.
                return MGDataManager.searchUserIdsForName(terms[0].toLowerCase(Locale.getDefault()), exclude);
            }

            @Override
            protected void onPostExecute(List<String> result) {
                if (isCancelled()) return;
                // Cleared and refilled in place rather than replaced, because getUserIds hands out
                // this same list.
                userIds.clear();
                userIds.addAll(result);
                getComposeFragment().refresh();
            }
        };
        searchTask.customExecute(term);
    }
}
