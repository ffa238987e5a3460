package com.lanvadex.v2.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lanvadex.v2.MGBaseActivity;
import com.lanvadex.v2.MGDirectoryInterface;
import com.lanvadex.v2.MGReturnUsersActivity;
import com.lanvadex.v2.R;
import com.lanvadex.v2.view.adapter.CustomAdapter;

import org.jetbrains.annotations.NotNull;

/**
 * A searchable list of people to pick from ("Add Participants"). The hosting activity supplies the
 * user ids, the search listener and the row clicks.
 */
public class MGUserListFragment extends MGBaseFragment {
    private static final String TAG = "MGUserListFragment";

    protected ListView list;
    private EditText searchField;

    @Override
    protected String getLabel() {
        return TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        list = new ListView(getActivity());
        list.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return list;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setUpList();
    }

    /** Adds the search header, then the adapter, and hands row clicks to the activity. */
    protected void setUpList() {
        searchField = (EditText) getActivity().getLayoutInflater().inflate(R.layout.mg_search_header, null);
        searchField.addTextChangedListener(((MGReturnUsersActivity) getActivity()).getTextWatcher());
        list.addHeaderView(searchField);
        list.setAdapter(createAdapter());
        list.setOnItemClickListener(((MGDirectoryInterface) getActivity()).getRowClickListener());
    }

    protected ListAdapter createAdapter() {
        return new CustomAdapter(this, getContainingActivity(), ((MGDirectoryInterface) getActivity()).getUserIds());
    }

    public MGBaseActivity getContainingActivity() {
        return (MGBaseActivity) getActivity();
    }

    @NotNull
    public String getSearchTerm() {
        return searchField == null ? "" : searchField.getText().toString();
    }

    /** The activity hands out a different list while searching, so the adapter is made anew. */
    @Override
    public void refresh() {
        if (list != null) list.setAdapter(createAdapter());
    }
}
