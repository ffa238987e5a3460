/*
 * Activity for picking extra participants. It lists the user ids from MGDataManager minus the jids
 * passed in, toggles a selection set when rows are tapped, and shows the count in the action bar
 * with a done button enabled only when something is selected. getUserIds, getRowClickListener and
 * getTextWatcher expose the ids and listeners for the user list. Search text changes start a
 * ReturnUsersSearchTask for the term, cancelling the earlier one. Done runs AddUsersTask with this
 * activity. The lists and sets are saved to and restored from the bundle.
 */
package com.lanvadex.v2;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lanvadex.v2.network.RestCompatibility;
import com.lanvadex.v2.task.ReturnUsersSearchTask;
import com.lanvadex.v2.task.network.AddUsersTask;
import com.lanvadex.v2.util.MGAsyncTask;
import com.lanvadex.v2.view.MGBaseFragment;
import com.lanvadex.v2.view.MGUserListFragment;
import com.lanvadex.v2.view.holder.UserHolder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("UnusedDeclaration")
public class MGReturnUsersActivity extends MGBaseActivity implements MGDirectoryInterface {

    /**
     * Serves both as the incoming intent extra listing jids to exclude and as the saved-state key
     * for the current selection.
     */
    public static final String SELECTED_JIDS = "selected_jids";
    private static final String EXCLUDED_JIDS = "excluded_jids";
    private static final String ALL_JIDS = "all_jids";
    private static final String TAG = "MGReturnUsersActivity";

    @Inject protected RestCompatibility rest;

    public String channel;
    /**
     * allJids stays null until onCreate fills it from saved state or initUserIds; resultJids
     * starts empty.
     */
    @NotNull public ArrayList<String> allJids, resultJids = new ArrayList<>();
    /**
     * excludeJidsSet hides jids from the list; selectedJidsSet holds the user's picks.
     */
    @NotNull public Set<String> excludeJidsSet = new HashSet<>(), selectedJidsSet = new HashSet<>();

    private ImageButton back, done;
    private TextView countText;

    /**
     * The latest search; kept so a newer term can cancel it.
     */
    @Nullable private MGAsyncTask<String, Void, List<String>> searchTask;

    @NotNull
    @Override
    protected String getLabel() {
        return TAG;
    }

    @Override
    public void onSaveInstanceState(@NotNull final Bundle outState) {
        outState.putStringArrayList(ALL_JIDS, allJids);
        outState.putString("channel", channel);
        outState.putStringArrayList(EXCLUDED_JIDS, new ArrayList<>(excludeJidsSet));
        outState.putStringArrayList(SELECTED_JIDS, new ArrayList<>(selectedJidsSet));
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            allJids = savedInstanceState.getStringArrayList(ALL_JIDS);
            channel = savedInstanceState.getString("channel");
            // onSaveInstanceState always writes these keys, so the lists are present on restore.
            excludeJidsSet.addAll(savedInstanceState.getStringArrayList(EXCLUDED_JIDS));
            selectedJidsSet.addAll(savedInstanceState.getStringArrayList(SELECTED_JIDS));
        } else {
            final Intent intent = getIntent();
            channel = intent.getStringExtra("channel");
            if (intent.hasExtra(SELECTED_JIDS)) {
                // Jids passed in as SELECTED_JIDS are excluded from the list, not preselected.
                // initUserIds must run after this step for the filter to apply.
                excludeJidsSet.addAll(getIntent().getStringArrayListExtra(SELECTED_JIDS));
            }
            initUserIds();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Title, button and list are refreshed on every resume, which also covers a selection
        // restored from saved state. back and done must already be set by initActionBarView.
        final int size = selectedJidsSet.size();
        setTitleText(size);
        setDoneButton(size);
        refreshView();
        back.setOnClickListener(backListener);
        done.setOnClickListener(doneListener);
    }

    @NotNull
    private View.OnClickListener doneListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new AddUsersTask(MGReturnUsersActivity.this).customExecute();
        }
    };


    @NotNull
    private AdapterView.OnItemClickListener selectListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(final AdapterView<?> parent, @NotNull final View v, final int position, final long id) {
            final UserHolder holder = (UserHolder) v.getTag();
            // Rows without a holder or a jid are ignored.
            if (holder == null || holder.jid == null) return;
            // Toggles the jid. For example, with {a, b} selected, tapping b leaves {a}, and the
            // title then reads 1 Selected.
            if (selectedJidsSet.contains(holder.jid))
                selectedJidsSet.remove(holder.jid);
            else
                selectedJidsSet.add(holder.jid);

            final int size = selectedJidsSet.size();
            setTitleText(size);
            setDoneButton(size);
            // Redraws the rows so isSelected reflects the change.
            getUserListFragment().refresh();
        }
    };

    public boolean isSelected(final String jid) {
        return selectedJidsSet.contains(jid);
    }

    private void setTitleText(final int size) {
        // Zero shows the prompt text; otherwise a count of 3, for example, gives 3 Selected.
        if (size == 0)
            countText.setText("Add Participants");
        else
            countText.setText(size + " Selected");
    }

    private void setDoneButton(final int size) {
        if (size > 0) {
            done.setEnabled(true);
            done.setBackgroundResource(R.drawable.selectable_background_green);
        } else {
            done.setEnabled(false);
            done.setBackgroundResource(R.color.disabled_grey);
        }
    }

    @Override
    protected void initActionBarView() {
        final View view = getSupportActionBar().getCustomView();
        back = (ImageButton) view.findViewById(R.id.back);
        done = (ImageButton) view.findViewById(R.id.right_button);
        done.setImageResource(R.drawable.check_white);
        done.setVisibility(View.VISIBLE);
        countText = (TextView) view.findViewById(R.id.center_text);
        countText.setVisibility(View.VISIBLE);
    }

    @Override
    @NotNull
    protected MGBaseFragment getMainFragment() {
        return getUserListFragment();
    }

    @NotNull
    public MGUserListFragment getUserListFragment() {
        MGUserListFragment fragment = (MGUserListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // When no fragment is in the container, each call creates a new instance, and this method
        // does not add it to the container.
        if (fragment == null)
            fragment = (MGUserListFragment) Fragment.instantiate(this, MGUserListFragment.class.getName());
        return fragment;
    }

    @NotNull
    @Override
    public ArrayList<String> getUserIds() {
        // An empty search term shows allJids; any other term shows resultJids. getSearchTerm must
        // return non-null.
        return getUserListFragment().getSearchTerm().isEmpty() ? allJids : resultJids;
    }

    private void initUserIds() {
        allJids = new ArrayList<>();
        // Keeps MGDataManager's order and skips excluded jids.
        for (final String jid : MGDataManager.getUserIds()) {
            if (!excludeJidsSet.contains(jid)) {
                allJids.add(jid);
            }
        }
    }

    @Nullable
    @Override
    public AdapterView.OnItemClickListener getRowClickListener() {
        return selectListener;
    }

    @NotNull
    public TextWatcher getTextWatcher() {
        return searchListener;
    }

    @NotNull
    private TextWatcher searchListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(@NotNull Editable e) {
            // Each edit starts a new search for the whole current text.
            refreshView(e.toString());
        }
    };


    private void refreshView() {
        refreshView(getUserListFragment().getSearchTerm());
    }

    private void refreshView(final String term) {
        // Cancels the running search, allowing interruption, before starting a new task for the
        // new term.
        if (searchTask != null) {
            searchTask.cancel(true);
        }
        searchTask = new ReturnUsersSearchTask(this);
        searchTask.customExecute(term);
    }
}
