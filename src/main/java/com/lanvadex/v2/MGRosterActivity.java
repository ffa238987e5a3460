/*
 * Shows and edits the member list of one conversation, identified by a channel string taken from
 * saved state or from the launching intent. onCreate closes the screen when MGDataManager knows no
 * such conversation. On each start it reloads the stored roster into userIds, refreshes the
 * MGRosterFragment in the fragment container, and starts FetchRosterTask for fresh data. The
 * action-bar edit button flips editMode, which survives recreation and is mirrored in the button
 * icon and the fragment. Removing a user, leaving and inviting hand the work to background tasks
 * or to MGReturnUsersActivity, each passing channel.
 */
package com.lanvadex.v2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lanvadex.v2.network.RestCompatibility;
import com.lanvadex.v2.object.MGConversation;
import com.lanvadex.v2.task.network.FetchRosterTask;
import com.lanvadex.v2.task.network.LeaveConversationTask;
import com.lanvadex.v2.task.network.RemoveUserTask;
import com.lanvadex.v2.view.MGBaseFragment;
import com.lanvadex.v2.view.MGRosterFragment;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MGRosterActivity extends MGBaseActivity {
    private static final String TAG = "MGRosterActivity";
    @NotNull
    public List<String> userIds = new ArrayList<String>();
    public String channel;
    private boolean editMode;
    private ImageButton editButton;
    @NotNull
    private View.OnClickListener editListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The flag flips first so updateEditButton picks the icon for the new state, and the
            // fragment is switched to match.
            editMode = !editMode;
            updateEditButton();
            getView().toggleEditMode();
        }
    };
    @Inject protected RestCompatibility rest;

    @NotNull
    @Override
    protected String getLabel() {
        return TAG;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state is used only when it carries the channel key, and edit mode is restored with
        // it; a fresh launch always starts out of edit mode.
        if (savedInstanceState != null && savedInstanceState.containsKey("channel")) {
            channel = savedInstanceState.getString("channel");
            editMode = savedInstanceState.getBoolean("edit_mode");
        } else {
            channel = getIntent().getStringExtra("channel");
            editMode = false;
        }

        MGConversation conversation = MGDataManager.getConversation(channel);
        if (conversation == null) {
            // Unknown conversation: drop the roster fragment and close
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            MGBaseFragment view = getMainFragment();
            ft.remove(view);
            ft.commit();
            finish();
        }
        else {
            // updateEditButton dereferences editButton, which only initActionBarView assigns, so
            // initActionBarView must have run before this line.
            updateEditButton();
        }

    }

    @Override
    public void onStart() {
        super.onStart();

        // The locally stored roster is shown first, then FetchRosterTask asks for newer data; this
        // runs on every start, not only after creation.
        refreshView();

        retrieveRoster();
    }

    @Override
    public void onSaveInstanceState(@NotNull Bundle outState) {
        outState.putString("channel", channel);
        outState.putBoolean("edit_mode", editMode);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void initActionBarView() {
        View actionBarView = getSupportActionBar().getCustomView();
        ImageButton back = (ImageButton) actionBarView.findViewById(R.id.back);
        back.setOnClickListener(backListener);
        editButton = (ImageButton) actionBarView.findViewById(R.id.right_button);
        editButton.setVisibility(View.VISIBLE);
        editButton.setOnClickListener(editListener);
        TextView centerText = (TextView) actionBarView.findViewById(R.id.center_text);
        centerText.setText("Conversation Details");
        centerText.setVisibility(View.VISIBLE);
    }

    @Nullable
    public String getChatTitle() {
        MGConversation conversation = MGDataManager.getConversation(channel);
        return conversation == null ? null : conversation.getName();
    }

    public void removeUser(String jid) {
        new RemoveUserTask(this).execute(new String[] {channel, jid} );
    }

    public void startInviteActivity() {
        Intent intent = new Intent(this, MGReturnUsersActivity.class);
        // CLEAR_TOP together with SINGLE_TOP reuses an existing MGReturnUsersActivity on the back
        // stack instead of stacking a new copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("channel", channel);
        if (userIds.size() > 0) {
            // The extra carries a copy of the current member ids, and it is left out entirely when
            // the list is empty.
            intent.putExtra("selected_jids", new ArrayList<String>(userIds));
        }
        // The result comes back tagged with request code 97.
        startActivityForResult(intent, 97);
    }

    private void updateEditButton() {
        editButton.setImageResource(editMode ? R.drawable.check_white : R.drawable.edit);
    }

    public void leave() {
        AlertDialog.Builder builder =
            new AlertDialog.Builder(this)
                .setMessage(getResources().getString(R.string.warning_leave_conversation))
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The leave task runs only after the user taps Yes; "No" just closes the
                        // dialog.
                        new LeaveConversationTask(MGRosterActivity.this).
                                redirectToMain(true).
                                customExecute(new String[] {channel} );
                    }
                }).setNegativeButton("No", null);
        builder.show();
    }

    @NotNull
    public List<String> getUserIds(){
        // The list is reloaded lazily when empty, so a conversation with no members triggers a
        // getRoster lookup on every call.
        if (userIds.isEmpty()) {
            initUserIds();
        }
        return userIds;
    }

    private void initUserIds(){
        userIds = MGDataManager.getRoster(channel);
    }

    public boolean isEditMode(){
        return editMode;
    }

    public void refreshView() {
        initUserIds();
        // getView may return a new fragment that is not attached, so refresh is called only when
        // the fragment has been added.
        MGRosterFragment view = getView();
        if (view.isAdded())
            view.refresh();
    }

    private void retrieveRoster() {
        new FetchRosterTask(this).customExecute(new String[] {channel} );
    }

    @NotNull
    public  MGRosterFragment getView(){
        MGRosterFragment view = (MGRosterFragment)
                getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // When the container holds no fragment, a new MGRosterFragment is instantiated but not
        // added here, so callers always get a non-null fragment.
        if (view == null) {
            view = (MGRosterFragment) Fragment.instantiate(this, MGRosterFragment.class.getName());
        }
        return view;
    }

    @NotNull
    @Override
    protected MGBaseFragment getMainFragment() {
        return getView();
    }

}
