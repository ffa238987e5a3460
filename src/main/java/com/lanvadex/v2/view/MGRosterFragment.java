/*
 * Lists a conversation's members, taken from the hosting MGRosterActivity, under a header with the
 * chat title and the add and leave buttons. It replaces the parent's search header with this
 * header. Each refresh rebuilds the adapter from the activity's user ids and resets the title.
 */
package com.lanvadex.v2.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.lanvadex.v2.MGRosterActivity;
import com.lanvadex.v2.R;
import com.lanvadex.v2.view.adapter.UsersAdapter;
import com.lanvadex.v2.view.holder.UserHolder;

/**
 * The members of a conversation, under its title, with "Add participants" and "Leave". In edit
 * mode a tap on a member asks, then removes them.
 */
public class MGRosterFragment extends MGUserListFragment {
    private static final String TAG = "MGRosterFragment";

    private TextView title;

    @Override
    protected String getLabel() {
        return TAG;
    }

    private MGRosterActivity roster() {
        return (MGRosterActivity) getActivity();
    }

    @Override
    protected void setUpList() {
        View header = getActivity().getLayoutInflater().inflate(R.layout.mg_roster_header, null);
        title = (TextView) header.findViewById(R.id.roster_title);
        header.findViewById(R.id.add_participants).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                roster().startInviteActivity();
            }
        });
        header.findViewById(R.id.leave_conversation).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                roster().leave();
            }
        });
        // Passing false makes the header unselectable, so taps on it never reach the item
        // listener; it is added before setAdapter, which older ListViews require.
        list.addHeaderView(header, null, false);
        list.setAdapter(createAdapter());
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                final UserHolder holder = (UserHolder) row.getTag();
                // Rows without a holder or jid do nothing, and removal works only while the
                // activity reports edit mode at the moment of the tap.
                if (holder == null || holder.jid == null || !roster().isEditMode()) return;
                new AlertDialog.Builder(getActivity())
                        .setMessage(getResources().getString(R.string.warning_remove_user))
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only Yes removes the member; the holder is final so that this
                                // listener can read its jid.
                                roster().removeUser(holder.jid);
                            }
                        }).setNegativeButton("No", null).show();
            }
        });
        // Fills the title now that the header exists.
        refresh();
    }

    @Override
    protected ListAdapter createAdapter() {
        return new UsersAdapter(this, roster(), roster().getUserIds());
    }

    public void toggleEditMode() {
        // The edit flag lives in the activity; this only rebuilds the list and the title.
        refresh();
    }

    @Override
    public void refresh() {
        super.refresh();
        // title stays null until setUpList has run.
        if (title != null) title.setText(roster().getChatTitle());
    }
}
