/*
 * Tells the server the user is leaving the conversation whose id is the first argument, and on
 * success deletes it locally in the same background step. Back on the main thread, a success posts
 * RefreshConversations on the shared bus. If redirectToMain(true) was called before executing, it
 * also returns to the main screen. A failure shows an error dialog.
 */
package com.lanvadex.v2.task.network;

import android.app.AlertDialog;
import android.content.Intent;

import com.lanvadex.v2.Event;
import com.lanvadex.v2.MGBaseActivity;
import com.lanvadex.v2.MGDataManager;
import com.lanvadex.v2.MGLanvadex;
import com.lanvadex.v2.MGMainActivity;
import com.lanvadex.v2.R;
import com.lanvadex.v2.network.RestCompatibility;
import com.lanvadex.v2.util.MGAsyncTask;

import javax.inject.Inject;

import net.minidev.json.JSONObject;

import org.jetbrains.annotations.Nullable;

/**
 * Leaves a conversation on the server, deletes it here and refreshes the conversation list;
 * optionally returns to the main screen.
 */
public class LeaveConversationTask extends MGAsyncTask<String, Void, Boolean> {

    @Inject protected RestCompatibility rest;

    private MGBaseActivity activity;
    /**
     * False unless set through redirectToMain, which returns this for chaining, as in new
     * LeaveConversationTask(a).redirectToMain(true).customExecute(cid).
     */
    private boolean redirect;

    public LeaveConversationTask(MGBaseActivity activity) {
        this.activity = activity;
        ((MGLanvadex) activity.getApplication()).inject(this);
    }

    public LeaveConversationTask redirectToMain(boolean redirect) {
        this.redirect = redirect;
        return this;
    }

    @Override
    protected Boolean doInBackground(String... args) {
        JSONObject response = rest.leaveConversation(args[0]);
        boolean success = rest.isSuccessful(response, activity);
        // The local copy is deleted only after the server confirms, so a failed leave keeps the
        // conversation here.
        if (success) MGDataManager.deleteSingleConversation(args[0]);
        return success;
    }

    @Override
    protected void onPostExecute(@Nullable Boolean success) {
        // Checked against null before unboxing the Boolean result.
        if (success != null && success) {
            Event.bus().post(new Event.RefreshConversations());
            if (redirect) {
                Intent intent = new Intent(activity, MGMainActivity.class);
                // CLEAR_TOP with SINGLE_TOP returns to an existing main screen and closes those
                // above it; finish then ends this one as well.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                activity.startActivity(intent);
                activity.finish();
            }
        } else {
            new AlertDialog.Builder(activity)
                    .setMessage(activity.getResources().getString(R.string.error_default))
                    .setPositiveButton(activity.getResources().getString(R.string.close), null)
                    .show();
        }
    }
}
