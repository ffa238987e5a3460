/*
 * Shows a list of users with a search header. onCreateView builds a bare ListView that fills its
 * parent; onActivityCreated adds the header, starts loading user ids from the host on a background
 * task and installs the host's row click listener. The adapter is set on the main thread once the
 * ids arrive, and refresh, also run on each resume, redraws it if it is present. The host activity
 * must be both an MGMainActivity and an MGDirectoryInterface.
 */
package com.lanvadex.v2.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.google.common.base.Optional;
import com.lanvadex.v2.MGDirectoryInterface;
import com.lanvadex.v2.MGMainActivity;
import com.lanvadex.v2.MGLanvadex;
import com.lanvadex.v2.R;
import com.lanvadex.v2.util.MGViewUtils;
import com.lanvadex.v2.view.adapter.UsersAdapter2;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class MGDirectoryFragment extends MGBaseFragment {
    private static final String TAG = "MGDirectoryFragment";

    private ListView list;

    @Override
    @NotNull
    protected String getLabel() {
        return TAG;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        MGDirectoryInterface context = (MGDirectoryInterface) getActivity();

        // The header is added before any adapter is set, which older ListView versions require;
        // setAdapter only queues background work, so the adapter arrives later.
        setHeader();
        setAdapter(context);

        // Positions passed to this listener count the header row too.
        list.setOnItemClickListener(context.getRowClickListener());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        /* We can go ahead and add an empty list view to this view. Later, we'll add
         * a header and an adapter.
         */
        list = new ListView(getActivity());
        list.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return list;
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    @Override
    public void refresh() {
        if (list != null) {
            // With a header present, the ListView wraps its adapter, so UsersAdapter2 is fetched
            // through getWrappedAdapter; until the background load sets it, nothing is refreshed.
            Optional<UsersAdapter2> adapter = MGViewUtils.getWrappedAdapter(list, UsersAdapter2.class);
            if (adapter.isPresent()) {
                adapter.get().notifyDataSetChanged();
            }
        }
    }

    /**
     * Loads the user ids on a background thread, then sets the adapter on the main thread.
     */
    private void setAdapter(@NotNull final MGDirectoryInterface directory) {
        MGLanvadex.submitMultiThreadedTask(new Runnable() {
            @Override
            public void run() {
                final List<String> userIds = directory.getUserIds();
                // A null result leaves the list with no adapter and only the header.
                if (userIds != null) {
                    MGLanvadex.submitTaskToMainThread(new Runnable() {
                        @Override
                        public void run() {
                            // Adapter creation and setAdapter run on the main thread because they
                            // touch the view.
                            UsersAdapter2 adapterToUse = new UsersAdapter2(MGDirectoryFragment.this, userIds);
                            list.setAdapter(adapterToUse);
                        }
                    });
                }
            }
        });
    }

    /**
     * When this method is run, we add the search view as a header.
     */
    private void setHeader() {
        MGMainActivity context = (MGMainActivity) getActivity();
        EditText header = (EditText) context.getLayoutInflater().inflate(R.layout.mg_search_header, null);
        // Header text changes go to the activity's search listener; the fragment does not watch
        // the text itself.
        header.addTextChangedListener(context.getSearchListener());
        list.addHeaderView(header);
    }

}
