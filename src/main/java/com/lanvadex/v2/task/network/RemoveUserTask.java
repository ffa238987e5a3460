/*
 * Removes a user from a conversation. doInBackground calls the server with the channel and jid,
 * which it keeps in fields. On success onPostExecute uses them to drop the user from the
 * activity's userIds, the local roster database and the visible roster. Any unsuccessful reply
 * shows an error dialog instead.
 */
package com.lanvadex.v2.task.network;

import android.app.AlertDialog;
import android.app.ProgressDialog;

import com.lanvadex.v2.MGDataManager;
import com.lanvadex.v2.MGLanvadex;
import com.lanvadex.v2.MGRosterActivity;
import com.lanvadex.v2.R;
import com.lanvadex.v2.network.RestCompatibility;
import com.lanvadex.v2.util.MGAsyncTask;
import com.lanvadex.v2.view.MGRosterFragment;

import javax.inject.Inject;

import net.minidev.json.JSONObject;

/**
 * Asynchronously attempt to remove a user from a conversation
 */

public class RemoveUserTask extends MGAsyncTask<String, Void, JSONObject> {

    @Inject protected RestCompatibility rest;

    private MGRosterActivity activity;

    private ProgressDialog pd;
    private String channel;
    private String jid;

    public RemoveUserTask(MGRosterActivity activity) {
        this.activity = activity;

        ((MGLanvadex)activity.getApplication()).inject(this);
    }

    @Override
    public void onPreExecute() {
        pd = ProgressDialog.show(activity, "", activity.getResources().getString(R.string.loading));
    }

    @Override
    protected JSONObject doInBackground(String... args) {
        // Argument order is channel then jid; both are stored because onPostExecute needs them
        // after the call returns.
        channel = args[0];
        jid = args[1];
        return rest.removeUserFromConversation(channel, jid);
    }

    @Override
    public void onPostExecute(JSONObject jsonObj) {
        if (pd != null && pd.isShowing())
            pd.dismiss();

        if (rest.isSuccessful(jsonObj, activity)) {
            activity.userIds.remove(jid);
            /* Update the database */
            MGDataManager.deleteUserFromRoster(channel, jid);

            /* Update the view */
            MGRosterFragment view = activity.getView();
            // The view is refreshed only while isAdded reports true, so a detached fragment is
            // left alone.
            if (view.isAdded())
                view.refresh();
        } else {
            new AlertDialog.Builder(activity)
            .setMessage(activity.getResources().getString(R.string.error_remove_user))
            .setPositiveButton(activity.getResources().getString(R.string.close), null)
            .show();
        }
    }
}
