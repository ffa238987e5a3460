/*
 * Searches user ids by name off the main thread, writes the outcome into the activity's resultJids
 * and refreshes the user list. Users already excluded or selected are left out of the matches.
 */
package com.lanvadex.v2.task;

import com.google.common.collect.Sets;
import com.lanvadex.v2.MGDataManager;
import com.lanvadex.v2.MGReturnUsersActivity;
import com.lanvadex.v2.util.MGAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

public class ReturnUsersSearchTask extends MGAsyncTask<String, Void, List<String>> {
    private MGReturnUsersActivity mgReturnUsersActivity;
    /**
     * Cleared when the trimmed query is empty, which makes onPostExecute leave the current results
     * untouched.
     */
    private boolean hasQuery = true;

    public ReturnUsersSearchTask(MGReturnUsersActivity mgReturnUsersActivity) {
        this.mgReturnUsersActivity = mgReturnUsersActivity;
    }

    @NotNull
    @Override
    public List<String> doInBackground(String... strings) {
        String query = strings[0].trim();
        List<String> jids;
        if (query.isEmpty()) {
            hasQuery = false;
            jids = new ArrayList<>();
        } else {
            jids = searchJids(query);
        }
        return jids;
    }

    @Override
    public void onPostExecute(@NotNull List<String> jids) {
        if (!isCancelled() && hasQuery) {
            mgReturnUsersActivity.resultJids.clear();
            // A query with no matches falls back to the full allJids list rather than showing an
            // empty list.
            if (jids.isEmpty()) {
                mgReturnUsersActivity.resultJids.addAll(mgReturnUsersActivity.allJids);
            } else {
                mgReturnUsersActivity.resultJids.addAll(jids);
            }

            mgReturnUsersActivity.getUserListFragment().refresh();
        }
    }

    @NotNull
    private List<String> searchJids(String query) {
        // The query is lowercased with the device locale, and the union of excluded and selected
        // ids is passed as the set to leave out.
        return MGDataManager.searchUserIdsForName(query.toLowerCase(Locale.getDefault()),
                Sets.union(mgReturnUsersActivity.excludeJidsSet, mgReturnUsersActivity.selectedJidsSet));
    }
}
