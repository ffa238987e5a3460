/*
 * Adds the users selected in an MGReturnUsersActivity to that activity's channel through the REST
 * layer and shows a progress dialog while the request runs. The constructor injects rest through
 * the application object, so rest is set before any task step uses it. doInBackground sends the
 * channel and the set of selected JIDs. onPostExecute then either merges the returned roster and
 * closes the activity, or shows an error alert.
 */
package com.lanvadex.v2.task.network;

import android.app.AlertDialog;
import android.app.ProgressDialog;

import com.lanvadex.v2.MGDataManager;
import com.lanvadex.v2.MGLanvadex;
import com.lanvadex.v2.MGReturnUsersActivity;
import com.lanvadex.v2.R;
import com.lanvadex.v2.network.RestCompatibility;
import com.lanvadex.v2.util.MGAsyncTask;

import javax.inject.Inject;

import net.minidev.json.JSONObject;

import org.jetbrains.annotations.Nullable;

/**
 * Work for adding users to a chat group
 */
public class AddUsersTask extends MGAsyncTask<Void, Void, JSONObject> {

    private final MGReturnUsersActivity context;
    private ProgressDialog pd;

    @Inject protected RestCompatibility rest;

    public AddUsersTask(MGReturnUsersActivity context) {
        this.context = context;
        ((MGLanvadex) context.getApplication()).inject(this);
    }

    @Override
    public void onPreExecute() {
        pd = ProgressDialog.show(context, "", "Adding Users...");
    }

    @Override
    @Nullable
    public JSONObject doInBackground(Void... ignore) {
        return rest.addUsers(context.channel, context.selectedJidsSet);
    }

    @Override
    public void onPostExecute(JSONObject params) {
        // The guard keeps the code from dismissing a dialog that was never shown or has already
        // closed.
        if (pd != null && pd.isShowing()) { pd.dismiss(); }
        if (rest.isSuccessful(params, context)) {
            MGDataManager.processRoster(context.channel, params);
            context.finish();
        } else {
            new AlertDialog.Builder(context)
                    .setMessage(context.getResources().getString(R.string.error_add_user))
                    .setPositiveButton(context.getResources().getString(R.string.close), null)
                    .show();
        }
    }
}
