package com.lanvadex.v2.task.view;

import com.google.common.base.Strings;
import com.lanvadex.v2.MGDataManager;
import com.lanvadex.v2.MGMainActivity;
import com.lanvadex.v2.util.MGAsyncTask;

import java.util.List;

/**
 * Searches the directory by name; a blank term gives everyone. The result replaces the main
 * screen's directory list.
 */
public class SearchDirectoryTask extends MGAsyncTask<String, Void, List<String>> {
    private MGMainActivity activity;

    public SearchDirectoryTask(MGMainActivity activity) {
        this.activity = activity;
    }

    @Override
    protected List<String> doInBackground(String... terms) {
        String term = terms[0];
        return Strings.isNullOrEmpty(term) ? MGDataManager.getUserIds() : MGDataManager.searchUserIdsForName(term);
    }

    @Override
    protected void onPostExecute(List<String> userIds) {
        if (!isCancelled()) activity.finishSearch(userIds);
    }
}
