/*
 * Fetches the members of the conversation whose id is the first argument. It stores them through
 * MGDataManager.processRoster only when the server reports success, then asks the roster screen to
 * redraw.
 */
package com.lanvadex.v2.task.network;

import com.lanvadex.v2.MGDataManager;
import com.lanvadex.v2.MGLanvadex;
import com.lanvadex.v2.MGRosterActivity;
import com.lanvadex.v2.network.RestCompatibility;
import com.lanvadex.v2.util.MGAsyncTask;

import javax.inject.Inject;

import net.minidev.json.JSONObject;

/**
 * Fetches a conversation's members from the server, stores them and refreshes the roster screen.
 */
public class FetchRosterTask extends MGAsyncTask<String, Void, JSONObject> {

    @Inject protected RestCompatibility rest;

    private MGRosterActivity activity;

    public FetchRosterTask(MGRosterActivity activity) {
        this.activity = activity;
        ((MGLanvadex) activity.getApplication()).inject(this);
    }

    @Override
    protected JSONObject doInBackground(String... args) {
        JSONObject response = rest.fetchRoster(args[0]);
        // The stored roster is replaced only on success, so a failed fetch keeps the previous one.
        if (rest.isSuccessful(response, activity)) {
            MGDataManager.processRoster(args[0], response);
        }
        return response;
    }

    @Override
    protected void onPostExecute(JSONObject response) {
        // The redraw happens whether or not the fetch succeeded, but is skipped for a screen that
        // is finishing.
        if (!activity.isFinishing()) activity.refreshView();
    }
}
