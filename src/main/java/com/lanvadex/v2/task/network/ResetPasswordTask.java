/*
 * Requests a password reset email for the address passed as the single parameter, behind a loading
 * dialog. onPostExecute shows a toast only when the reply holds success set to true. Every other
 * outcome ends in an error dialog.
 */
package com.lanvadex.v2.task.network;

import android.app.AlertDialog;
import android.app.ProgressDialog;

import com.lanvadex.v2.MGLanvadex;
import com.lanvadex.v2.MGWelcomeActivity;
import com.lanvadex.v2.R;
import com.lanvadex.v2.network.RestCompatibility;
import com.lanvadex.v2.util.MGAsyncTask;

import javax.inject.Inject;

import net.minidev.json.JSONObject;

import org.jetbrains.annotations.Nullable;

/**
 * Asynchronously attempt to reset a forgotten password
 */

public class ResetPasswordTask extends MGAsyncTask<String, Void, JSONObject> {
    @Inject
    protected RestCompatibility rest;

    private MGWelcomeActivity activity;
    private ProgressDialog pd;

    public ResetPasswordTask(MGWelcomeActivity activity) {
        this.activity = activity;

        ((MGLanvadex)activity.getApplication()).inject(this);
    }

    @Override
    public void onPreExecute() {
        pd = ProgressDialog.show(activity, "", activity.getResources().getString(R.string.loading));
    }

    @Override
    public JSONObject doInBackground(String... params) {
        // Only params[0] is read; any extra parameters are ignored.
        String email = params[0];
        return rest.resetPassword(email);
    }

    @Override
    public void onPostExecute(@Nullable JSONObject output) {
        if (pd != null && pd.isShowing())
            pd.dismiss();

        // The message falls back in steps. A reply with success false still shows the server's
        // error_message when it has one. A null reply, or one with no error_message, gets the
        // default error string.
        String errorMessage = null;
        if (output != null) {
            if (output.containsKey("success")) {
                if ((boolean) output.get("success")) {
                    // Tell user email was sent
                    activity.getView().showToast("An email with instructions on how to reset your password has been sent");
                    // The early return skips the error dialog below, which every other path
                    // reaches.
                    return;
                }
            }
            if (output.containsKey("error_message"))
                errorMessage = (String) output.get("error_message");
        }
        if (errorMessage == null)
            errorMessage = activity.getResources().getString(R.string.error_default);
        new AlertDialog.Builder(activity)
        .setMessage(errorMessage)
        .setPositiveButton(activity.getResources().getString(R.string.close), null)
        .show();
    }
}
